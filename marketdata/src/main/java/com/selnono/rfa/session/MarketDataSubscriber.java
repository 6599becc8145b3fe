package com.selnono.rfa.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;

/**
 * This MarketDataSubscriber interface identifies and defines the methods necessary to
 * retrieve Market Data from an RFA provider.
 * <p>
 * The MarketDataSubscriber interface inherits most of its query and
 * register methods from the EventSource interface.
 * <p>
 * After you have opened an item, you can begin receiving MarketDataItemEvent
 * events which can be streaming or non-streaming.
 * Closing a stream is performed by passing the Handle returned from subscribe
 * to the unsubscribe method.
 */
public interface MarketDataSubscriber extends EventSource
{
    /**
     * Subscribes for an item or dictionary object.  
     * <p>
     * There are two kinds of supports available:
     * <ol>
     * 		<li> {@link MarketDataItemSub}: For MarketData items. </li>
     * 		<li> {@link MarketDataDictSub}: For dictionaries.</li>
     *  </ol>
     * </p>
     * @param eq a {@link com.selnono.rfa.common.EventQueue} for this client to use
     * @param orderSpec A class derived from {@link MarketDataSub} that specifies the data of interest to this subscriber.
     * @param client the {@link com.selnono.rfa.common.Client} of interest to this subscriber.
     * @param closure provided if any closure data is needed.
     * @return a {@link Handle} to the subscription
     * @throws CloneNotSupportedException the clone not supported exception
     * @see MarketDataSub
     * @see com.selnono.rfa.session.MarketDataItemSub
     * @see com.selnono.rfa.session.MarketDataDictSub
     */
    public Handle subscribe(EventQueue eq, MarketDataSub orderSpec, Client client, Object closure) 
	throws CloneNotSupportedException;

    /**
     * Subscribes an item to a source synchronously.
     *
     * @param orderSpec specifies the data of interest to this subscriber and must be a derivative of {@link MarketDataSub}
     * @param client The{@link com.selnono.rfa.common.Client} of interest to this subscriber
     * @param closure provided if any closure data is needed
     * @return true if the subscription succeeded, false otherwise.
     * @throws CloneNotSupportedException the clone not supported exception
     * @deprecated
	 */
    @Deprecated
	public boolean subscribeSync(MarketDataSub orderSpec, Client client, Object closure)
	throws CloneNotSupportedException;

	/**
	 * Unsubscribe from an item stream.
	 * <p>
	 * This is used to stop the further delivery of information about an
	 * item.
	 *
	 * @param ros
	 *            specifies the data of interest to this subscriber. This value
	 *            must be a Handle object.
	 */
	public void unsubscribe(Handle ros);

	/**
	 * Unsubscribe from all item streams.
	 * <p>
	 * Used to stop the further delivery of information about all open items
     * subscribe for using this subscriber.
     *
	 * @see #unsubscribe
	 */
	public void unsubscribeAll();
    
    /**
     * Register a client used to receive particular messages.
     * <p>
     * @param eq  The EventQueue associated with this registration
     * @param interestSpec Specification of the types of events that should be published to the 
     * client specified below. 
     * @param client  An application client interface that will be notified when the specified events
     * of interest occur.  Must not be null.
     * @param closure An object provided by the client that will be passed along with any events for this registration. May be null.
     * @return This method returns a handle that is used to represent the unique identifier 
     * to the registration request.
     * @see com.selnono.rfa.session.MarketDataSubscriberInterestSpec
     * @see com.selnono.rfa.common.InterestSpec
     */
    public Handle registerClient(EventQueue eq, InterestSpec interestSpec, Client client, Object closure);

    /**
     * Unregister the specified client.
     * <p>
     * A client should always unregister itself when it no longer needs to retrieve data via the 
     * event source.
     * @param rsh The handle returned to client in a previous registration call.
     */
	public void unregisterClient(Handle rsh);

    /**
     * Returns the Session that this MarketDataSubscriber was created for.
     * @return Session parent of the MarketDataSubscriber.
     */
    public Session getSession();
}
