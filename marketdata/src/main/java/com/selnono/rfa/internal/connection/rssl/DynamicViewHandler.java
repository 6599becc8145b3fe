/*
 * Keeps one stream's requested view, a view type plus a sorted set of field ids or element names,
 * and rewrites request payloads to carry it. setView takes an element-list payload, copies every
 * non-view element into a pooled encoder, replaces the cached fields with the requested ones and
 * appends a ":ViewType"/":ViewData" pair built from the cache; mergeView instead adds the
 * requested fields to those already cached. Both return a DynamicViewRequestData holding the
 * rewritten payload and a view-removed flag, or an error code for an unsupported or changed view
 * type. isViewChanged exposes a flag that several paths set when the cache gains new fields or a
 * populated cache is dropped. Paths that take an encoder from the pool release it before
 * returning.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMUser;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

class DynamicViewHandler {

	/**
	 * View type of the last accepted view, null when none is cached; new requests are compared
	 * against it to reject a type change.
	 */
	private OMMNumeric _cachedViewType;
	/**
	 * TreeSet so fields are deduplicated and encoded in sorted order; the two entry subclasses
	 * cannot share one set, because each compareTo casts its argument to its own class.
	 */
	private Set<ViewDataEntry> _cachedViewFields;
	/**
	 * Size hint of 100 plus the encoded length of the last payload built with a view; mergeView
	 * and addOrReplaceView add it to the encoder size so a merged view fits. clearCachedView
	 * resets it to 0.
	 */
	private int _encodedByteLength = 0;
	private boolean _isViewChanged;
	/**
	 * addOrReplaceView encodes a view only while the cached set holds at most this many fields; a
	 * 100th distinct field makes it return false.
	 */
	final static int VIEW_FIELDS_LIMIT = 99;

	DynamicViewHandler() {
		_cachedViewFields = new TreeSet<ViewDataEntry>();
	}

	OMMNumeric getCachedViewType() {
		return _cachedViewType;
	}

	boolean isViewChanged() {
		return _isViewChanged;
	}

	/**
	 * Replaces any cached view with the request's view. The view entries are parsed only when
	 * viewSupported and the VIEW indication both hold; otherwise an element-list payload is
	 * stripped of its view. bService turns on the type-mismatch check and keeps the cache when no
	 * payload is sent.
	 */
	DynamicViewRequestData setView(boolean viewSupported, OMMPool pool,
			OMMData payload, short payloadType, int flags, boolean bService) {
		boolean isViewFlagSet = RwfUtil.isFlagSet(flags, OMMMsg.Indication.VIEW);
		boolean noPayload = (payload == null)
				|| (payloadType == OMMTypes.NO_DATA);
		// Only element lists can carry the view entries; a missing or other payload goes to the
		// last branch unchanged.
		if (!noPayload && payload.getType() == OMMTypes.ELEMENT_LIST) {
			if (viewSupported && isViewFlagSet) { // is ViewRequest
				OMMElementList payload1 = (OMMElementList) payload;
				OMMEncoder encoder = pool.acquireEncoder();
				boolean ommEncoderInitialized = false;

				OMMData viewData = null;
				OMMData viewTypeData = null;
				// Counted before the loop so an empty list can be answered with no payload
				// afterwards.
				boolean isEmpty = payload1.getCount() == 0;
				Iterator itr = payload1.iterator();
				// Copies every element except the two view entries, initializing the encoder on
				// the first such element with room for the original payload plus 100 bytes. The
				// view entries are copied from the pool to be checked and re-encoded later.
				while (itr.hasNext()) {
					OMMElementEntry el = (OMMElementEntry) itr.next();
					if (el.getName().equals(":ViewData")) {
						viewData = pool.acquireCopy(el.getData());
					} else if (el.getName().equals(
							":ViewType")) {
						viewTypeData = pool.acquireCopy(el.getData());
					} else if (OMMTypes.isAggregate(el.getDataType())) {
						if (!ommEncoderInitialized) {
							encoder.initialize(OMMTypes.ELEMENT_LIST,
									payload.getEncodedLength()
											+ 100);
							encoder.encodeElementListInit(
									RwfUtil.getFlags(payload1),
									payload1.getListNum(),
									payload1.getDataDefId());
							ommEncoderInitialized = true;
						}
						encoder.encodeElementEntryInit(el.getName(),
								el.getDataType());
						OMMData omma = el.getData();
						OMMMsgReEncoder.initAggregate(omma, encoder);
						encoder.encodeAggregateEntries(omma);
						encoder.encodeAggregateComplete();
					} else {
						if (!ommEncoderInitialized) {
							encoder.initialize(OMMTypes.ELEMENT_LIST, payload
									.getEncodedLength()
									+ 100);
							encoder.encodeElementListInit(
									RwfUtil.getFlags(payload1),
									payload1.getListNum(),
									payload1.getDataDefId());
							ommEncoderInitialized = true;
						}
						encoder.encodeElementEntryInit(el.getName(),
								el.getDataType());
						encoder.encodeData(el.getData());
					}
				}

				// An empty list yields no payload; the view counts as removed only for non-service
				// requests, since getReqData receives !bService.
				if (isEmpty) {
					pool.releaseEncoder(encoder);
					return getReqData(null, OMMTypes.NO_DATA, !bService);
				}

				// view data must be an array and view type numeric
				if (viewData != null && viewTypeData != null
						&& viewData.getType() == OMMTypes.ARRAY
						&& viewTypeData instanceof OMMNumeric) {
					long viewType = ((OMMNumeric) viewTypeData).getLongValue();

					// Only field-id-list and element-name-list views are accepted; any other value
					// returns INVALID_VIEW_TYPE carrying that value and leaves the cache
					// untouched.
					if (viewType != RDMUser.View.FIELD_ID_LIST && viewType != RDMUser.View.ELEMENT_NAME_LIST) {
						DynamicViewRequestData resp = new DynamicViewRequestData();
						resp.setErrorCode(new DynamicViewRequestData.DynamicViewErrorCode(
								DynamicViewRequestData.DynamicViewEnum.INVALID_VIEW_TYPE, viewType));
						pool.releaseEncoder(encoder);
						return resp;
					}
					// For service requests the type may not change while a view is cached; for
					// example, a cached field-id view followed by an element-name view returns
					// VIEW_TYPE_MISMATCH with both types.
					if (bService && _cachedViewType != null
							&& _cachedViewType.getLongValue() != viewType) {
						DynamicViewRequestData resp = new DynamicViewRequestData();
						resp.setErrorCode(new DynamicViewRequestData.DynamicViewErrorCode(
								DynamicViewRequestData.DynamicViewEnum.VIEW_TYPE_MISMATCH, viewType,
								_cachedViewType.getLongValue()));
						pool.releaseEncoder(encoder);
						return resp;
					}
					// clear=true drops the old fields first; with bService the changed flag is set
					// when any requested field was not cached before.
					if (addOrReplaceView(encoder, ((OMMNumeric) viewTypeData)
							.getLongValue(), (OMMArray) viewData,
							ommEncoderInitialized, payload1, true, bService)) {
						_cachedViewType = (OMMNumeric) viewTypeData;
						encoder.encodeAggregateComplete();
						OMMData out = (OMMData) encoder.acquireEncodedObject();
						// The extra 100 bytes give headroom to later merges, which size their
						// encoder from this value.
						_encodedByteLength = 100
								+ out.getEncodedLength();
						DynamicViewRequestData viewInfo = new DynamicViewRequestData();
						viewInfo.setPayload(out);
						viewInfo.setPayLoadType(payloadType);
						pool.releaseEncoder(encoder);
						return viewInfo;
					}
					// Reached when the replaced field set exceeds VIEW_FIELDS_LIMIT. The request
					// goes out with its other elements but no view, and the cache is cleared.
					DynamicViewRequestData resp = new DynamicViewRequestData();
					resp.setViewRemoved(true);
					resp.setPayLoadType(payloadType);
					// If no non-view element was copied, nothing is left to send, so the type
					// becomes NO_DATA.
					if (ommEncoderInitialized) {
						encoder.encodeAggregateComplete();
						resp.setPayload((OMMData) encoder.acquireEncodedObject());
					} else {
						resp.setPayLoadType(OMMTypes.NO_DATA);
						resp.setPayload(null);
					}
					clearCachedView();
					resp.setViewRemoved(true);
					pool.releaseEncoder(encoder);
					return resp;
				}
				// View entries missing or malformed: the request is passed on without them.
				DynamicViewRequestData resp = new DynamicViewRequestData();
				if (ommEncoderInitialized) {
					encoder.encodeAggregateComplete();
					resp.setPayLoadType(payloadType);
					resp.setPayload((OMMData) encoder.acquireEncodedObject());
				} else {
					resp.setPayLoadType(OMMTypes.NO_DATA);
					resp.setPayload(null);
				}
				pool.releaseEncoder(encoder);
				// A service request with no view entries at all keeps its cached view; a partial
				// or malformed view clears the cache and reports removal.
				if (bService && viewData == null && viewTypeData == null) {
					resp.setViewRemoved(false);
				} else {
					resp.setViewRemoved(true);
					clearCachedView();
				}
				return resp;
			} else {
				return removeViewFromPayLoad(pool, payload, payloadType, flags);
			}
		} else {
			DynamicViewRequestData resp = new DynamicViewRequestData();
			resp.setPayload(payload);
			resp.setPayLoadType(payloadType);
			// For a service request with no payload and no VIEW indication, a populated cache is
			// cleared and flagged as changed; with the indication the cache is kept. Non-service
			// requests and non-element-list payloads are reported as view removed.
			if (bService && noPayload) {
				if (!isViewFlagSet) {
					if (_cachedViewFields.isEmpty()) {
						_isViewChanged = false;
					} else {
						clearCachedView();
						_isViewChanged = true;
					}
				} else {
					_isViewChanged = false;
				}
				resp.setViewRemoved(false);
			} else {
				resp.setViewRemoved(true);
			}
			return resp;
		}
	}

	/**
	 * Resets the type, fields and size hint together; _isViewChanged is left to the callers.
	 */
	void clearCachedView() {
		_cachedViewType = null;
		_cachedViewFields.clear();
		_encodedByteLength = 0;
	}

	/**
	 * Re-encodes the element list without its view entries; a null result means nothing remained,
	 * so the type becomes NO_DATA. The cast requires an element list, which both callers ensure.
	 * The cache is cleared every time.
	 */
	DynamicViewRequestData removeViewFromPayLoad(OMMPool pool, OMMData payload,
			short payloadType, int flags) {
		DynamicViewRequestData resp = new DynamicViewRequestData();
		OMMEncoder encoder = pool.acquireEncoder();
		OMMData encodedData = OMMMsgReEncoder.reEncodeReqPayloadWithoutView(
				(OMMElementList) payload, encoder);
		resp.setPayload(encodedData);
		if (resp.getPayLoad() == null) {
			resp.setPayLoadType(OMMTypes.NO_DATA);
		} else
			resp.setPayLoadType(payloadType);
		pool.releaseEncoder(encoder);
		clearCachedView();
		resp.setViewRemoved(true);
		return resp;
	}

	/**
	 * Adds the request's view fields to the cached ones instead of replacing them. The view is
	 * parsed only when views are supported, the VIEW indication is set and a view is already
	 * cached; otherwise the payload is stripped. The changed flag is reset first, so each call
	 * reports only its own change.
	 */
	DynamicViewRequestData mergeView(boolean viewSupported, OMMPool pool,
			OMMData payload, short payloadType, int flags, boolean bService) {
		_isViewChanged = false;
		if (payload != null && payload.getType() == OMMTypes.ELEMENT_LIST
				&& payloadType != OMMTypes.NO_DATA) {
			boolean isViewFlagSet = RwfUtil.isFlagSet(flags,
					OMMMsg.Indication.VIEW);
			if (viewSupported && isViewFlagSet && !_cachedViewFields.isEmpty()) { // is
																				// ViewRequest
				OMMData viewData = null;
				OMMData viewTypeData = null;
				boolean ommEncoderInitialized = false;
				OMMElementList payload1 = (OMMElementList) payload;
				OMMEncoder encoder = pool.acquireEncoder();
				boolean isEmpty = payload1.getCount() == 0;
				Iterator itr = payload1.iterator();
				while (itr.hasNext()) {
					OMMElementEntry el = (OMMElementEntry) itr.next();
					if (el.getName().equals(":ViewData")) {
						viewData = pool.acquireCopy(el.getData());
					} else if (el.getName().equals(
							":ViewType")) {
						viewTypeData = pool.acquireCopy(el.getData());
					} else if (OMMTypes.isAggregate(el.getDataType())) {
						if (!ommEncoderInitialized) {
							// Also sized by the cached view's length, because the merged view can
							// be larger than the request's own.
							encoder.initialize(OMMTypes.ELEMENT_LIST,
									_encodedByteLength
											+ payload.getEncodedLength()
											+ 100);
							encoder.encodeElementListInit(
									RwfUtil.getFlags(payload1),
									payload1.getListNum(),
									payload1.getDataDefId());
							ommEncoderInitialized = true;
						}
						encoder.encodeElementEntryInit(el.getName(),
								el.getDataType());
						OMMData omma = el.getData();
						OMMMsgReEncoder.initAggregate(omma, encoder);
						encoder.encodeAggregateEntries(omma);
						encoder.encodeAggregateComplete();
					} else {
						if (!ommEncoderInitialized) {
							encoder.initialize(OMMTypes.ELEMENT_LIST,
									_encodedByteLength
											+ payload.getEncodedLength()
											+ 100);
							encoder.encodeElementListInit(
									RwfUtil.getFlags(payload1),
									payload1.getListNum(),
									payload1.getDataDefId());
							ommEncoderInitialized = true;
						}
						encoder.encodeElementEntryInit(el.getName(),
								el.getDataType());
						encoder.encodeData(el.getData());
					}
				}

				if (isEmpty) {
					pool.releaseEncoder(encoder);
					// Same empty-list answer as in setView.
					return getReqData(null, OMMTypes.NO_DATA, !bService);
				}

				if (viewData != null && viewTypeData != null
						&& viewData.getType() == OMMTypes.ARRAY
						&& viewTypeData instanceof OMMNumeric) {
					long viewType = ((OMMNumeric) viewTypeData).getLongValue();

					if (viewType != RDMUser.View.FIELD_ID_LIST && viewType != RDMUser.View.ELEMENT_NAME_LIST) {
						DynamicViewRequestData resp = new DynamicViewRequestData();
						resp.setErrorCode(new DynamicViewRequestData.DynamicViewErrorCode(
								DynamicViewRequestData.DynamicViewEnum.INVALID_VIEW_TYPE, viewType));
						pool.releaseEncoder(encoder);
						return resp;
					} else if (_cachedViewType != null
							&& _cachedViewType.getLongValue() != viewType) {
						DynamicViewRequestData resp = new DynamicViewRequestData();
						resp.setErrorCode(new DynamicViewRequestData.DynamicViewErrorCode(
								DynamicViewRequestData.DynamicViewEnum.VIEW_TYPE_MISMATCH, viewType,
								_cachedViewType.getLongValue()));
						pool.releaseEncoder(encoder);
						return resp;
					} else if (addOrReplaceView(encoder, ((OMMNumeric) viewTypeData)
							.getLongValue(), (OMMArray) viewData,
							ommEncoderInitialized, payload1, false, false)) {
						_cachedViewType = (OMMNumeric) viewTypeData;
						encoder.encodeAggregateComplete();
						OMMData out = (OMMData) encoder.acquireEncodedObject();
						_encodedByteLength = 100
								+ out.getEncodedLength();
						DynamicViewRequestData viewInfo = new DynamicViewRequestData();
						viewInfo.setPayload(out);
						viewInfo.setPayLoadType(payloadType);
						pool.releaseEncoder(encoder);
						return viewInfo;
					} else {
						DynamicViewRequestData resp = new DynamicViewRequestData();
						resp.setViewRemoved(true);
						if (ommEncoderInitialized) {
							encoder.encodeAggregateComplete();
							resp.setPayLoadType(payloadType);
							resp.setPayload((OMMData) encoder
									.acquireEncodedObject());
						} else {
							resp.setPayLoadType(OMMTypes.NO_DATA);
							resp.setPayload(null);
						}
						resp.setViewRemoved(true);
						clearCachedView();
						pool.releaseEncoder(encoder);
						return resp;
					}
				} else {
					// Malformed or missing view entries: the cached type and fields are dropped
					// and the request is reported as view removed.
					DynamicViewRequestData resp = new DynamicViewRequestData();
					resp.setPayLoadType(payloadType);
					resp.setViewRemoved(true);
					if (ommEncoderInitialized) {
						encoder.encodeAggregateComplete();
						resp.setPayload((OMMData) encoder.acquireEncodedObject());
					} else {
						resp.setPayload(payload);
					}
					pool.releaseEncoder(encoder);
					_cachedViewType = null;
					_cachedViewFields.clear();
					return resp;
				}
			} else {
				// A supported stream whose request drops the VIEW indication loses its cached
				// view, and the loss is reported through isViewChanged.
				if (viewSupported && !isViewFlagSet && !_cachedViewFields.isEmpty()) {
					_isViewChanged = true;
					clearCachedView();
				}
				return removeViewFromPayLoad(pool, payload, payloadType, flags);
			}

		} else {
			DynamicViewRequestData resp = new DynamicViewRequestData();
			resp.setPayload(payload);
			resp.setPayLoadType(payloadType);
			// True unless a service request sets the VIEW indication. Inside, a populated cache is
			// dropped, and the VIEW indication, which here means a non-service request, marks the
			// view removed.
			if ((bService && !RwfUtil.isFlagSet(flags,
					OMMMsg.Indication.VIEW))
					|| !bService) {
				if (!_cachedViewFields.isEmpty()) {
					_isViewChanged = true;
					clearCachedView();
				}
				if (RwfUtil.isFlagSet(flags,
						OMMMsg.Indication.VIEW))
					resp.setViewRemoved(true);
			}
			return resp;
		}
	}

	/**
	 * Builds a response that keeps the default no-error code.
	 */
	private DynamicViewRequestData getReqData(final OMMData payload,
			short payloadType, boolean isViewRemoved) {
		DynamicViewRequestData resp = new DynamicViewRequestData();
		resp.setPayLoadType(payloadType);
		resp.setPayload(payload);
		resp.setViewRemoved(isViewRemoved);
		return resp;
	}

	/**
	 * Updates _cachedViewFields and, if the result fits VIEW_FIELDS_LIMIT, appends ":ViewType" as
	 * a UINT and ":ViewData" as an array of every cached field in sorted order. The encoder is
	 * initialized first if no other element was copied. It returns false without encoding when the
	 * set is too large, and the caller completes the outer element list.
	 */
	private boolean addOrReplaceView(OMMEncoder encoder, long viewType,
			OMMArray viewData, boolean ommEncoderInitialized,
			OMMElementList payload, boolean clear, boolean isRefreshMsg) {
		// Field-id views encode integer entries; element-name views encode ASCII strings.
		int arrayFlag = (viewType == RDMUser.View.FIELD_ID_LIST) ? 2
				: 0;
		int viewDataType = (viewType == RDMUser.View.FIELD_ID_LIST) ? OMMTypes.INT
				: OMMTypes.ASCII_STRING;

		_isViewChanged = false;
		if (clear) {
			// Snapshot of the old fields so a refresh can tell whether the replacement adds any
			// field not cached before; removing fields alone does not set the flag.
			Set<ViewDataEntry> tempCachedFields = new TreeSet<>(_cachedViewFields);
			_cachedViewFields.clear();
			for (Iterator itr = viewData.iterator(); itr.hasNext();) {
				OMMEntry e = (OMMEntry) itr.next();
				ViewDataEntry viewDataEntry = ViewDataEntry
						.createViewDataEntry(e.getData());
				if (isRefreshMsg && !tempCachedFields.contains(viewDataEntry)) {
					_isViewChanged = true;
				}
				_cachedViewFields.add(viewDataEntry);
			}
		} else {
			for (Iterator itr = viewData.iterator(); itr.hasNext();) {
				OMMEntry e = (OMMEntry) itr.next();
				ViewDataEntry viewDataEntry = ViewDataEntry
						.createViewDataEntry(e.getData());
				if (!_cachedViewFields.contains(viewDataEntry)) {
					_isViewChanged = true;
					_cachedViewFields.add(viewDataEntry);
				}
			}
		}
		// By now the set already holds the new fields, so callers clear it when this returns
		// false.
		if (_cachedViewFields.size() <= VIEW_FIELDS_LIMIT) {
			if (!ommEncoderInitialized) {
				encoder.initialize(OMMTypes.ELEMENT_LIST, _encodedByteLength
						+ payload.getEncodedLength()
						+ 100);
				encoder.encodeElementListInit(RwfUtil.getFlags(payload),
						payload.getListNum(), payload.getDataDefId());
				ommEncoderInitialized = true;

			}

			encoder.encodeElementEntryInit(":ViewType",
					OMMTypes.UINT);
			encoder.encodeUInt(viewType);
			encoder.encodeElementEntryInit(":ViewData",
					OMMTypes.ARRAY);
			encoder.encodeArrayInit((short) viewDataType, arrayFlag);

			for (ViewDataEntry vpde : _cachedViewFields) {
				encoder.encodeArrayEntryInit();
				vpde.encodeData(encoder);
			}
			encoder.encodeAggregateComplete();
			return true;
		}
		return false;
	}

	/**
	 * Decides whether a view entry becomes a field-id entry by testing the type code against the
	 * ranges 1 to 8 and 64 to 75.
	 */
	public static boolean isNumericType(short type) {
		return (type > 0 && type <= 8)
				|| (type >= 64 && type <= 75);
	}

	/**
	 * Element of the cached view set. The factory picks the subclass from the data's type.
	 */
	static abstract class ViewDataEntry implements Comparable<ViewDataEntry> {
		abstract void encodeData(OMMEncoder encoder);

		static ViewDataEntry createViewDataEntry(OMMData data) {
			// Numeric data becomes a field-id entry; anything else is stored by its string form as
			// an element name.
			if (isNumericType(data.getType())) {
				return new ViewDataFieldEntry(((OMMNumeric) data).getLongValue());
			} else {
				return new ViewDataElemEntry(data.toString());
			}
		}

	}

	/**
	 * Field-id entry ordered numerically; it can only be compared with other field-id entries.
	 */
	static class ViewDataFieldEntry extends ViewDataEntry implements
			Comparable<ViewDataEntry> {
		long fieldVal;

		ViewDataFieldEntry(long field) {
			fieldVal = field;
		}

		long getFieldVal() {
			return fieldVal;
		}

		void setFieldVal(long fieldVal) {
			this.fieldVal = fieldVal;
		}

		@Override
		public String toString() {
			return "[ Field=" + fieldVal + "]";
		}

		@Override
		public int compareTo(ViewDataEntry vpde) {
			ViewDataFieldEntry eleVpde = (ViewDataFieldEntry) vpde;
			// For example, 22 against 25 gives -1 and 25 against 25 gives 0.
			return fieldVal < eleVpde.getFieldVal() ? -1
					: (fieldVal == eleVpde.getFieldVal()) ? 0 : 1;
		}

		/**
		 * The TreeSet holding these entries decides membership through compareTo, not equals.
		 */
		@Override
		public boolean equals(Object vpde) {
			if (!(vpde instanceof ViewDataFieldEntry))
				return false;

			ViewDataFieldEntry eleVpde = (ViewDataFieldEntry) vpde;
			return fieldVal == eleVpde.getFieldVal();
		}

		@Override
		void encodeData(OMMEncoder encoder) {
			encoder.encodeInt(getFieldVal());
		}

	}

	/**
	 * Element-name entry ordered by String.compareTo, so names sort case-sensitively; for example,
	 * "ASK" sorts before "BID".
	 */
	static class ViewDataElemEntry extends ViewDataEntry implements
			Comparable<ViewDataEntry> {

		String fieldVal;

		ViewDataElemEntry(String field) {
			fieldVal = field;
		}

		@Override
		void encodeData(OMMEncoder encoder) {
			encoder.encodeString(getFieldVal(), (short) 17);
		}

		String getFieldVal() {
			return fieldVal;
		}

		void setFieldVal(String fieldVal) {
			this.fieldVal = fieldVal;
		}

		@Override
		public String toString() {
			return "[ Field=" + fieldVal + "]";
		}

		@Override
		public int compareTo(ViewDataEntry vpde) {
			return fieldVal.compareTo(((ViewDataElemEntry) vpde).getFieldVal());
		}

		@Override
		public boolean equals(Object vpde) {
			if (!(vpde instanceof ViewDataElemEntry))
				return false;

			ViewDataElemEntry eleVpde = (ViewDataElemEntry) vpde;
			return fieldVal.equals(eleVpde.getFieldVal());
		}

	}

	/**
	 * Checks whether a subscription request's element list holds a usable view: a ":ViewType" of
	 * field-id or element-name list, and ":ViewData" entries that fit it. Any other type or a null
	 * array entry returns false at once. Each array entry is judged against the view type read so
	 * far, which starts at 0, so element order matters, and the result follows the last entry
	 * checked.
	 */
	public static boolean hasValidViewData(final OMMSubReqMsg msg) {
		boolean hasNumericViewData = false;
		boolean hasViewType = false;
		if (msg.getDataType() == OMMTypes.ELEMENT_LIST) {
			long viewType = 0;
			for (Iterator itr = ((OMMElementList) msg.getData()).iterator(); itr
					.hasNext();) {
				OMMElementEntry el = (OMMElementEntry) itr.next();
				if (el.getName().equals(":ViewType")) {
					viewType = ((OMMNumeric) el.getData()).toLong();
					if (viewType != RDMUser.View.FIELD_ID_LIST && viewType != RDMUser.View.ELEMENT_NAME_LIST)
						return false;
					hasViewType = true;
				} else if (el.getName().equals(":ViewData")) {
					OMMArray viewData = (OMMArray) el.getData();
					Iterator viewDataItr = viewData.iterator();
					while (viewDataItr.hasNext()) {
						OMMEntry entry = (OMMEntry) viewDataItr.next();
						OMMData viewDataVal = entry.getData();
						if (viewDataVal == null)
							return false;

						// Field-id views need OMMNumeric entries; element-name views accept any
						// non-null entry.
						if (viewType == RDMUser.View.FIELD_ID_LIST && viewDataVal instanceof OMMNumeric)
							hasNumericViewData = true;
						else if (viewType == RDMUser.View.ELEMENT_NAME_LIST && viewDataVal != null)
							hasNumericViewData = true;
						else
							hasNumericViewData = false;

					}
				}
			}
		}

		if (hasViewType && hasNumericViewData)
			return true;
		else
			return false;
	}
}
