/*
 * Drives the proxy authenticator with hand-written 407 and 200 responses, and checks the
 * Proxy-Authorization line it answers with and its authenticated flag. Helpers build an
 * authenticator from a credentials map. Other helpers decode NTLM tokens and read their security
 * buffers, so the NTLM test can open the type 3 message and recompute its proof with HmacMD5. Each
 * test makes its own authenticator, so state such as refused credentials or a failed Negotiate
 * lasts only across calls within one test.
 */
package com.selnono.proxy.authentication;

import com.selnono.ipc.Options;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Assert;
import org.junit.Test;

public class ProxyAuthenticatorTest
{
   /**
    * A CONNECT proxy sends this once the tunnel is open; passing it to processResponse is what
    * turns the authenticated flag on.
    */
   static final String OK = "HTTP/1.1 200 Connection established\r\n\r\n";

   /**
    * Each call gives a new Options with only the NTLM reconnect count set, so no test sees
    * settings changed by another.
    */
   static Options options()
   {
      Options options = new Options();
      options.tunnelingHTTPntlmReconnectCount = 25;
      return options;
   }

   /**
    * The domain is set only when given, so the Basic tests run with no domain entry at all. The
    * proxy host goes to the factory; the Negotiate test also builds an authenticator without it.
    */
   static IProxyAuthenticator authenticator(String user, String password, String domain)
   {
      ICredentials credentials = CredentialsFactory.create();
      credentials.set("username", user);
      credentials.set("password", password);
      if (domain != null)
         credentials.set("domain", domain);
      return ProxyAuthenticatorFactory.create(credentials, "proxyhost.example");
   }

   @Test
   public void basicAnswersA407AndA200Authenticates() throws Exception
   {
      IProxyAuthenticator auth = authenticator("user", "pass", null);
      // Before any response has been processed, nothing is authenticated.
      Assert.assertFalse(auth.isAuthenticated());

      // A Basic challenge that also says Proxy-Connection: close; the answer is one header line
      // ending in CRLF, and the close flag tells the caller to reconnect before sending it.
      IProxyAuthenticatorResponse rsp = auth.processResponse(
         "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nProxy-Connection: close\r\n\r\n", options());
      Assert.assertEquals("Proxy-Authorization: Basic dXNlcjpwYXNz\r\n", rsp.getProxyAuthorization());
      Assert.assertTrue(rsp.isProxyConnectionClose());
      // Answering a challenge does not authenticate; only the 200 below does.
      Assert.assertFalse(auth.isAuthenticated());

      auth.processResponse(OK, options());
      Assert.assertTrue(auth.isAuthenticated());
   }

   @Test
   public void refusalsAndResponsesWithoutCodeAreErrors() throws Exception
   {
      IProxyAuthenticator auth = authenticator("user", "pass", null);
      try
      {
         // A first line with no HTTP status code raises ResponseCodeException instead of being
         // read as a challenge.
         auth.processResponse("garbage\r\n\r\n", options());
         Assert.fail();
      }
      catch (ResponseCodeException expected)
      {
      }

      String basic407 = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\n\r\n";
      // The first Basic 407 is answered with the credentials; the identical second one below is
      // taken as a refusal.
      auth.processResponse(basic407, options());
      try
      {
         // the same credentials were refused
         auth.processResponse(basic407, options());
         Assert.fail();
      }
      catch (ProxyAuthenticationException expected)
      {
      }
      // A refusal leaves the authenticator unauthenticated.
      Assert.assertFalse(auth.isAuthenticated());
   }

   /**
    * Negotiate is preferred but cannot log in here, or without the proxy host cannot start, so
    * the authenticator falls back to Basic.
    */
   @Test
   public void failedNegotiateFallsBackToBasic() throws Exception
   {
      // Both schemes are offered in one response, with Negotiate listed first.
      String negotiateAndBasic = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Negotiate\r\nProxy-Authenticate: Basic\r\n\r\n";
      IProxyAuthenticator auth = authenticator("user", "pass", null);
      // In one processResponse call, Negotiate is tried, marked failed, and Basic is sent instead.
      IProxyAuthenticatorResponse rsp = auth.processResponse(negotiateAndBasic, options());
      Assert.assertTrue(auth.hasNegotiateFailed());
      Assert.assertEquals("Proxy-Authorization: Basic dXNlcjpwYXNz\r\n", rsp.getProxyAuthorization());

      // Same credentials, taken back from a throwaway authenticator, but built with the factory
      // overload that has no proxy host, which is the second way Negotiate can fail.
      auth = ProxyAuthenticatorFactory.create(authenticator("user", "pass", null).getCredentials());
      rsp = auth.processResponse(negotiateAndBasic, options());
      Assert.assertTrue(auth.hasNegotiateFailed());
      Assert.assertEquals("Proxy-Authorization: Basic dXNlcjpwYXNz\r\n", rsp.getProxyAuthorization());
   }

   /**
    * The NTLMv2 proof in the authenticate message checks against the NTOWFv2 key of the published
    * NTLM example (user "User", domain "Domain", password "Password").
    */
   @Test
   public void ntlmAnswersTheChallengeWithAnNtlmV2Response() throws Exception
   {
      IProxyAuthenticator auth = authenticator("User", "Password", "Domain");
      IProxyAuthenticatorResponse rsp = auth.processResponse(
         "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM\r\n\r\n", options());
      // The first token is the negotiate message; byte 8 is the NTLMSSP message type, 1 here.
      byte[] negotiate = token(rsp.getProxyAuthorization());
      Assert.assertEquals(1, negotiate[8]);

      byte[] serverChallenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
      // A minimal 48-byte type 2 message: signature at 0, type 2 at 8, flags at 20 and the server
      // challenge at 24; every other field stays zero.
      byte[] challenge = new byte[48];
      System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, challenge, 0, 8);
      challenge[8] = 2;
      challenge[20] = 1; // unicode
      System.arraycopy(serverChallenge, 0, challenge, 24, 8);
      rsp = auth.processResponse("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM "
         + Base64.getEncoder().encodeToString(challenge) + "\r\n\r\n", options());
      // The type 3 message holds security buffers at offset 20 (NT response), 28 (domain) and 36
      // (user). Names are UTF-16LE because the challenge set the unicode flag.
      byte[] msg = token(rsp.getProxyAuthorization());
      Assert.assertEquals(3, msg[8]);
      Assert.assertEquals("User", new String(field(msg, 36), StandardCharsets.UTF_16LE));
      Assert.assertEquals("Domain", new String(field(msg, 28), StandardCharsets.UTF_16LE));

      // An NTLMv2 response is a 16-byte proof followed by a blob. The proof is HMAC-MD5 over the
      // server challenge and then the blob, keyed by the NTOWFv2 key. A matching proof therefore
      // shows that user, domain and password all went into it.
      byte[] nt = field(msg, 20);
      byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
      Mac mac = Mac.getInstance("HmacMD5");
      mac.init(new SecretKeySpec(hex("0cf446880e611facb7821b2f543912ed"), "HmacMD5"));
      mac.update(serverChallenge);
      Assert.assertArrayEquals(mac.doFinal(blob), Arrays.copyOf(nt, 16));
   }

   /**
    * Asserting the prefix first makes a Basic answer fail here; the 26 characters are exactly that
    * prefix, and trim removes the trailing CRLF before decoding.
    */
   static byte[] token(String authorization)
   {
      Assert.assertTrue(authorization.startsWith("Proxy-Authorization: NTLM "));
      return Base64.getDecoder().decode(authorization.substring(26).trim());
   }

   /**
    * Reads an NTLM security buffer: a little-endian 16-bit length at at, and an offset at at+4, of
    * which only the low two bytes are read. For example, bytes 08 00 at at and 40 00 at at+4 give
    * the 8 bytes starting at offset 64.
    */
   static byte[] field(byte[] msg, int at)
   {
      int length = (msg[at] & 0xff) | (msg[at + 1] & 0xff) << 8;
      int offset = (msg[at + 4] & 0xff) | (msg[at + 5] & 0xff) << 8;
      return Arrays.copyOfRange(msg, offset, offset + length);
   }

   /**
    * Two hex digits make one byte, so "0c86" gives {0x0c, (byte)0x86}, which is -122. With an odd
    * length the last digit is dropped, because the length is halved.
    */
   static byte[] hex(String s)
   {
      byte[] b = new byte[s.length() / 2];
      for (int i = 0; i < b.length; i++)
         b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
      return b;
   }
}
