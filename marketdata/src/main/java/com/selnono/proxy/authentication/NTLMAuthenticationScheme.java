/*
 * Builds the two client messages of an NTLM exchange, each sent base64 encoded in a
 * Proxy-Authorization header across two 407 responses. A bare NTLM challenge gets the fixed
 * negotiate message. A challenge carrying a token is decoded and answered by authenticateMessage,
 * which checks the proxy's challenge message, takes its flags, server challenge and target info,
 * and builds NT and LM responses keyed by a hash of the password, username and domain. The
 * instance remembers that the authenticate message went out, so a later bare challenge counts as a
 * refusal, and _stopped tells ProxyAuthenticatorImpl to fall back to another scheme.
 */
package com.selnono.proxy.authentication;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The NTLM scheme: a negotiate message, the proxy's challenge, then an authenticate message that
 * answers the challenge with an NTLMv2 response built from the username, password and domain.
 */
class NTLMAuthenticationScheme implements IAuthenticationScheme
{
   static final String NAME = "NTLM";

   private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
   private static final int NEGOTIATE_UNICODE = 0x00000001;
   private static final int NEGOTIATE_OEM = 0x00000002;
   private static final int REQUEST_TARGET = 0x00000004;
   private static final int NEGOTIATE_NTLM = 0x00000200;
   private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
   private static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
   private static final int NEGOTIATE_128 = 0x20000000;
   private static final int NEGOTIATE_56 = 0x80000000;
   /**
    * Flags offered in the negotiate message; the authenticate message keeps only those of them
    * that the proxy also set.
    */
   private static final int NEGOTIATE_FLAGS = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM
      | NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_EXTENDED_SESSIONSECURITY | NEGOTIATE_128 | NEGOTIATE_56;

   private final IProxyAuthenticator _proxyAuthenticator;
   /**
    * Set before the authenticate message is built, so a failed build also counts as sent.
    */
   private boolean _authenticateSent = false;
   private boolean _stopped = false;

   NTLMAuthenticationScheme(IProxyAuthenticator proxyAuthenticator)
   {
      _proxyAuthenticator = proxyAuthenticator;
   }

   @Override
   public IProxyAuthenticator getProxyAuthenicator()
   {
      return _proxyAuthenticator;
   }

   @Override
   public void validateCredentials() throws ProxyAuthenticationException
   {
      ICredentials credentials = _proxyAuthenticator.getCredentials();
      if (!credentials.isSet("username") || !credentials.isSet("password"))
      {
         throw new ProxyAuthenticationException("The NTLM proxy authentication needs a username and a password");
      }
   }

   /**
    * @param scheme the challenge: "NTLM" alone asks for the negotiate message, "NTLM token"
    *               carries the proxy's challenge message.
    */
   @Override
   public String processResponse(int response, String scheme) throws ProxyAuthenticationException
   {
      // Drops the scheme name; the caller passes a challenge whose first word is NTLM in any case,
      // so "NTLM abc" leaves abc.
      String token = scheme.substring(NAME.length()).trim();
      if (token.isEmpty())
      {
         if (_authenticateSent)
         {
            // the proxy refused the authenticate message
            _stopped = true;
            throw new ProxyAuthenticationException("The proxy refused the NTLM credentials");
         }
         return authorization(negotiateMessage());
      }

      byte[] challenge;
      try
      {
         challenge = Base64.getDecoder().decode(token);
      }
      catch (IllegalArgumentException e)
      {
         _stopped = true;
         throw new ProxyAuthenticationException("Invalid NTLM challenge from the proxy", e);
      }
      _authenticateSent = true;
      return authorization(authenticateMessage(challenge));
   }

   @Override
   public boolean stopScheme()
   {
      return _stopped;
   }

   @Override
   public String name()
   {
      return NAME;
   }

   private static String authorization(byte[] message)
   {
      return "Proxy-Authorization: " + NAME + " " + Base64.getEncoder().encodeToString(message) + "\r\n";
   }

   static byte[] negotiateMessage()
   {
      // 32 bytes: the signature, message type 1 at offset 8, the flags at 12, then two security
      // buffers.
      byte[] msg = new byte[32];
      System.arraycopy(SIGNATURE, 0, msg, 0, 8);
      putInt(msg, 8, 1);
      putInt(msg, 12, NEGOTIATE_FLAGS);
      // empty domain and workstation fields, pointing at the end of the message
      putSecurityBuffer(msg, 16, 0, 32);
      putSecurityBuffer(msg, 24, 0, 32);
      return msg;
   }

   byte[] authenticateMessage(byte[] challengeMsg) throws ProxyAuthenticationException
   {
      // Rejects a message shorter than its fixed 32-byte part, a message without the signature, or
      // one whose type at offset 8 is not 2.
      if (challengeMsg.length < 32 || !Arrays.equals(Arrays.copyOf(challengeMsg, 8), SIGNATURE)
          || getInt(challengeMsg, 8) != 2)
      {
         _stopped = true;
         throw new ProxyAuthenticationException("The proxy sent no NTLM challenge message");
      }
      int flags = getInt(challengeMsg, 20);
      byte[] serverChallenge = Arrays.copyOfRange(challengeMsg, 24, 32);
      byte[] targetInfo = new byte[0];
      // The target info security buffer lies at offsets 40 to 48; it is used only when its 16-bit
      // length is positive and its payload fits inside the message, otherwise the blob carries
      // none.
      if (challengeMsg.length >= 48)
      {
         int length = getShort(challengeMsg, 40);
         int offset = getInt(challengeMsg, 44);
         if (length > 0 && offset + length <= challengeMsg.length)
            targetInfo = Arrays.copyOfRange(challengeMsg, offset, offset + length);
      }

      ICredentials credentials = _proxyAuthenticator.getCredentials();
      String user = credentials.get("username");
      String domain = credentials.isSet("domain") ? credentials.get("domain") : "";
      // The workstation comes from the localhostname credential, else from the local host name,
      // else an empty string when that lookup fails.
      String workstation = credentials.isSet("localhostname") ? credentials.get("localhostname") : localHostname();

      byte[] clientChallenge = new byte[8];
      new SecureRandom().nextBytes(clientChallenge);

      // The NT hash is MD4 of the UTF-16LE password; the NTLMv2 hash is HMAC-MD5, keyed by it, of
      // the upper-cased username followed by the domain as given, both UTF-16LE.
      byte[] ntHash = md4(credentials.get("password").getBytes(StandardCharsets.UTF_16LE));
      byte[] ntlmv2Hash = hmacMd5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));

      // The blob holds a fixed 8-byte header, the little-endian timestamp, the client challenge, 4
      // zero bytes, the target info and 4 more zero bytes, so with no target info it is 32 bytes.
      ByteArrayOutputStream blob = new ByteArrayOutputStream();
      blob.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 }, 0, 8);
      byte[] time = new byte[8];
      // 100 ns intervals since 1601-01-01
      long now = (System.currentTimeMillis() + 11644473600000L) * 10000L;
      for (int i = 0; i < 8; i++)
         time[i] = (byte)(now >>> (8 * i));
      blob.write(time, 0, 8);
      blob.write(clientChallenge, 0, 8);
      blob.write(new byte[4], 0, 4);
      blob.write(targetInfo, 0, targetInfo.length);
      blob.write(new byte[4], 0, 4);
      byte[] blobBytes = blob.toByteArray();

      // The NT response is the 16-byte HMAC proof over server challenge and blob followed by the
      // blob, so 48 bytes with no target info; the LM response is a 16-byte HMAC plus the client
      // challenge, always 24 bytes.
      byte[] ntProof = hmacMd5(ntlmv2Hash, concat(serverChallenge, blobBytes));
      byte[] ntResponse = concat(ntProof, blobBytes);
      byte[] lmResponse = concat(hmacMd5(ntlmv2Hash, concat(serverChallenge, clientChallenge)), clientChallenge);

      // The proxy's Unicode flag picks UTF-16LE for domain, user and workstation, and US-ASCII
      // otherwise.
      boolean unicode = (flags & NEGOTIATE_UNICODE) != 0;
      byte[] domainBytes = text(domain, unicode);
      byte[] userBytes = text(user, unicode);
      byte[] workstationBytes = text(workstation, unicode);

      // A 64-byte header followed by the payloads in the order domain, user, workstation, LM
      // response, NT response, each security buffer pointing at its payload. Example: an empty
      // domain and the Unicode user "ab" put the domain at 64 with length 0 and the user at 64
      // with length 4.
      byte[] msg = new byte[64 + domainBytes.length + userBytes.length + workstationBytes.length
                            + lmResponse.length + ntResponse.length];
      System.arraycopy(SIGNATURE, 0, msg, 0, 8);
      putInt(msg, 8, 3);
      int offset = 64;
      putSecurityBuffer(msg, 28, domainBytes.length, offset);
      offset = put(msg, offset, domainBytes);
      putSecurityBuffer(msg, 36, userBytes.length, offset);
      offset = put(msg, offset, userBytes);
      putSecurityBuffer(msg, 44, workstationBytes.length, offset);
      offset = put(msg, offset, workstationBytes);
      putSecurityBuffer(msg, 12, lmResponse.length, offset);
      offset = put(msg, offset, lmResponse);
      putSecurityBuffer(msg, 20, ntResponse.length, offset);
      offset = put(msg, offset, ntResponse);
      // An empty session key buffer points at the end of the message, and the flags at offset 60
      // are the offered flags the proxy also set, plus Unicode or OEM to match the encoding used.
      putSecurityBuffer(msg, 52, 0, offset);
      putInt(msg, 60, (flags & NEGOTIATE_FLAGS) | (unicode ? NEGOTIATE_UNICODE : NEGOTIATE_OEM));
      return msg;
   }

   private static String localHostname()
   {
      try
      {
         return InetAddress.getLocalHost().getHostName();
      }
      catch (Exception e)
      {
         return "";
      }
   }

   private static byte[] text(String s, boolean unicode)
   {
      return s.getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
   }

   private static byte[] concat(byte[] a, byte[] b)
   {
      byte[] r = Arrays.copyOf(a, a.length + b.length);
      System.arraycopy(b, 0, r, a.length, b.length);
      return r;
   }

   private static int put(byte[] msg, int offset, byte[] data)
   {
      System.arraycopy(data, 0, msg, offset, data.length);
      return offset + data.length;
   }

   /**
    * Writes the 16-bit little-endian length twice, as length and maximum length, then the 32-bit
    * payload offset.
    */
   private static void putSecurityBuffer(byte[] msg, int at, int length, int offset)
   {
      msg[at] = (byte)length;
      msg[at + 1] = (byte)(length >>> 8);
      msg[at + 2] = (byte)length;
      msg[at + 3] = (byte)(length >>> 8);
      putInt(msg, at + 4, offset);
   }

   /**
    * Lowest byte first; getInt and getShort read in the same order.
    */
   private static void putInt(byte[] msg, int at, int value)
   {
      for (int i = 0; i < 4; i++)
         msg[at + i] = (byte)(value >>> (8 * i));
   }

   private static int getInt(byte[] msg, int at)
   {
      return (msg[at] & 0xff) | (msg[at + 1] & 0xff) << 8 | (msg[at + 2] & 0xff) << 16 | (msg[at + 3] & 0xff) << 24;
   }

   private static int getShort(byte[] msg, int at)
   {
      return (msg[at] & 0xff) | (msg[at + 1] & 0xff) << 8;
   }

   /**
    * A missing HMAC-MD5 provider becomes an exception without setting _stopped, so
    * ProxyAuthenticatorImpl rethrows it and does not fall back.
    */
   private static byte[] hmacMd5(byte[] key, byte[] data) throws ProxyAuthenticationException
   {
      try
      {
         Mac mac = Mac.getInstance("HmacMD5");
         mac.init(new SecretKeySpec(key, "HmacMD5"));
         return mac.doFinal(data);
      }
      catch (GeneralSecurityException e)
      {
         throw new ProxyAuthenticationException("HMAC-MD5 is not available", e);
      }
   }

   /**
    * MD4 digest (RFC 1320), from BouncyCastle: the JDK offers no MD4 provider.
    */
   static byte[] md4(byte[] input)
   {
      MD4Digest md4 = new MD4Digest();
      md4.update(input, 0, input.length);
      byte[] digest = new byte[md4.getDigestSize()];
      md4.doFinal(digest, 0);
      return digest;
   }
}
