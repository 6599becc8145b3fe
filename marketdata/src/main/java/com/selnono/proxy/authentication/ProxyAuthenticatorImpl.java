/*
 * Turns each complete proxy response to a CONNECT into the next step of authentication.
 * processResponse reads the status code and the close headers, then loops. In each pass,
 * chooseChallenge picks the strongest challenge whose scheme has not failed, the current scheme
 * object is reused when it has that name or is otherwise created and validated, and the scheme's
 * processResponse gives the next header. A scheme that cannot start, or that stops itself on
 * failure, is marked failed and the loop moves on, ending in an exception when no challenge is
 * left. The failed flags, the current scheme and the NTLM count persist from one call to the next.
 */
package com.selnono.proxy.authentication;

import com.selnono.ipc.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of the IProxyAuthenticator interface. It reads each complete response of the
 * proxy to a CONNECT request: 200 means authenticated; 407 names the schemes the proxy accepts in
 * its Proxy-Authenticate headers, and the first one of Negotiate, Kerberos, NTLM and Basic that has
 * not failed answers it with the next Proxy-Authorization header.
 */
class ProxyAuthenticatorImpl implements IProxyAuthenticator
{
   /**
    * Not final: setCredentials may replace it, and the schemes fetch it through getCredentials for
    * each message they build.
    */
   private ICredentials _credentials;
   private final String _proxyHost;
   private boolean _authenticated = false;
   /**
    * The failed flags are never cleared, so a scheme that failed is skipped for every later
    * response to this authenticator.
    */
   private boolean _negotiateFailed = false;
   private boolean _kerberosFailed = false;
   private boolean _ntlmFailed = false;
   /**
    * Kept across calls so that a multi-step scheme sees the proxy's next challenge with its
    * earlier state.
    */
   private IAuthenticationScheme _scheme;
   /**
    * Counts the bare NTLM challenges over all calls.
    */
   private int _ntlmResponses = 0;

   ProxyAuthenticatorImpl(ICredentials credentials, String proxyHost)
   {
      _credentials = credentials;
      _proxyHost = proxyHost;
   }

   @Override
   public void setCredentials(ICredentials credentials) throws NullPointerException
   {
      if (credentials == null)
      {
         throw new NullPointerException("credentials");
      }
      _credentials = credentials;
   }

   @Override
   public ICredentials getCredentials()
   {
      return _credentials;
   }

   @Override
   public String getProxyHost()
   {
      return _proxyHost;
   }

   /**
    * @param response the complete response of the proxy, status line and headers.
    */
   @Override
   public IProxyAuthenticatorResponse processResponse(String response, Options options)
      throws ResponseCodeException, ProxyAuthenticationException
   {
      int responseCode = responseCode(response);
      // Whether the proxy closes the connection is reported for a 200 and a 407 alike.
      boolean close = isConnectionClose(response);

      if (responseCode == 200)
      {
         // There is no header on success, so the response carries a null authorization.
         _authenticated = true;
         return new ProxyAuthenticatorResponse(close, null);
      }
      if (responseCode != 407)
      {
         throw new ProxyAuthenticationException("The proxy answered with response code " + responseCode);
      }

      // One value per Proxy-Authenticate line; a line listing several schemes gives one value,
      // named by its first word.
      List<String> challenges = headerValues(response, "proxy-authenticate");
      while (true)
      {
         String challenge = chooseChallenge(challenges);
         if (challenge == null)
         {
            throw new ProxyAuthenticationException("No supported authentication scheme is left in the proxy's response: "
               + challenges);
         }
         String schemeName = schemeName(challenge);
         // A new scheme object is made only when none exists or the chosen challenge names a
         // different scheme, with the names compared ignoring case.
         if (_scheme == null || !_scheme.name().equalsIgnoreCase(schemeName))
         {
            _scheme = createScheme(schemeName);
            try
            {
               _scheme.validateCredentials();
            }
            catch (ProxyAuthenticationException e)
            {
               // a scheme that cannot start falls back like one that failed
               if (schemeName.equalsIgnoreCase(BasicAuthenticationScheme.NAME))
               {
                  throw e;
               }
               markFailed(schemeName);
               _scheme = null;
               continue;
            }
         }

         // Example: with tunnelingHTTPntlmReconnectCount 0 the limit is 1, so the first bare NTLM
         // challenge gets the negotiate message and the second marks NTLM failed before the scheme
         // sees it.
         if (schemeName.equalsIgnoreCase(NTLMAuthenticationScheme.NAME)
             && challenge.equalsIgnoreCase(schemeName)
             && ++_ntlmResponses > Math.max(options.tunnelingHTTPntlmReconnectCount, 1))
         {
            setNTLMfailed();
            _scheme = null;
            continue;
         }

         try
         {
            String authorization = _scheme.processResponse(responseCode, challenge);
            return new ProxyAuthenticatorResponse(close, authorization);
         }
         catch (ProxyAuthenticationException e)
         {
            // Basic is the last scheme; the others fall back to the next one the proxy offers
            if (!_scheme.stopScheme() || schemeName.equalsIgnoreCase(BasicAuthenticationScheme.NAME))
            {
               throw e;
            }
            // Marking the failed name makes chooseChallenge skip it on the next pass of the loop.
            markFailed(schemeName);
            _scheme = null;
         }
      }
   }

   @Override
   public boolean isAuthenticated()
   {
      return _authenticated;
   }

   @Override
   public void setNegotiateFailed()
   {
      _negotiateFailed = true;
   }

   @Override
   public void setKerberosFailed()
   {
      _kerberosFailed = true;
   }

   @Override
   public void setNTLMfailed()
   {
      _ntlmFailed = true;
   }

   @Override
   public boolean hasNegotiateFailed()
   {
      return _negotiateFailed;
   }

   @Override
   public boolean hasKerberosFailed()
   {
      return _kerberosFailed;
   }

   @Override
   public boolean hasNTLMfailed()
   {
      return _ntlmFailed;
   }

   private void markFailed(String schemeName)
   {
      if (schemeName.equalsIgnoreCase(NegotiateAuthenticationScheme.NEGOTIATE))
         setNegotiateFailed();
      else if (schemeName.equalsIgnoreCase(NegotiateAuthenticationScheme.KERBEROS))
         setKerberosFailed();
      else if (schemeName.equalsIgnoreCase(NTLMAuthenticationScheme.NAME))
         setNTLMfailed();
   }

   private IAuthenticationScheme createScheme(String schemeName)
   {
      if (schemeName.equalsIgnoreCase(NegotiateAuthenticationScheme.NEGOTIATE)
          || schemeName.equalsIgnoreCase(NegotiateAuthenticationScheme.KERBEROS))
      {
         return new NegotiateAuthenticationScheme(this, schemeName);
      }
      if (schemeName.equalsIgnoreCase(NTLMAuthenticationScheme.NAME))
      {
         return new NTLMAuthenticationScheme(this);
      }
      // chooseChallenge only yields the four known names, so this line is reached only for Basic.
      return new BasicAuthenticationScheme(this);
   }

   /**
    * Picks the challenge of the strongest scheme that has not failed.
    */
   private String chooseChallenge(List<String> challenges)
   {
      String[] order = { NegotiateAuthenticationScheme.NEGOTIATE, NegotiateAuthenticationScheme.KERBEROS,
                         NTLMAuthenticationScheme.NAME, BasicAuthenticationScheme.NAME };
      // Basic has no failed flag, so a Basic challenge is always a candidate; within one scheme,
      // the first matching header wins.
      boolean[] failed = { _negotiateFailed, _kerberosFailed, _ntlmFailed, false };
      for (int i = 0; i < order.length; i++)
      {
         if (failed[i])
            continue;
         for (String challenge : challenges)
         {
            if (schemeName(challenge).equalsIgnoreCase(order[i]))
               return challenge;
         }
      }
      return null;
   }

   static String schemeName(String challenge)
   {
      // Example: "NTLM abc" gives NTLM, and a challenge with no space is its own name.
      int space = challenge.indexOf(' ');
      return (space < 0) ? challenge : challenge.substring(0, space);
   }

   /**
    * @return the code of the status line, e.g. 407 for "HTTP/1.1 407 Proxy Authentication Required".
    */
   static int responseCode(String response) throws ResponseCodeException
   {
      int start = response.indexOf("HTTP/");
      if (start >= 0)
      {
         int end = response.indexOf("\r\n", start);
         // Splits the status line on runs of spaces, so "HTTP/1.1" alone has one part and ends in
         // the exception below.
         String[] parts = response.substring(start, (end < 0) ? response.length() : end).trim().split(" +");
         if (parts.length > 1)
         {
            try
            {
               return Integer.parseInt(parts[1]);
            }
            catch (NumberFormatException e)
            {
               // no code, reported below
            }
         }
      }
      throw new ResponseCodeException("No response code in the proxy's response");
   }

   static boolean isConnectionClose(String response)
   {
      // Proxy-Connection is checked before Connection, and a close value in either, in any case,
      // counts.
      for (String value : headerValues(response, "proxy-connection"))
      {
         if (value.equalsIgnoreCase("close"))
            return true;
      }
      for (String value : headerValues(response, "connection"))
      {
         if (value.equalsIgnoreCase("close"))
            return true;
      }
      return false;
   }

   /**
    * @return the values of every header of the given lower case name, in order.
    */
   static List<String> headerValues(String response, String name)
   {
      List<String> values = new ArrayList<String>();
      for (String line : response.split("\r\n"))
      {
         int colon = line.indexOf(':');
         // The header name is lower-cased before the comparison, so callers pass it in lower case;
         // a line starting with a colon is skipped.
         if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals(name))
         {
            values.add(line.substring(colon + 1).trim());
         }
      }
      return values;
   }
}
