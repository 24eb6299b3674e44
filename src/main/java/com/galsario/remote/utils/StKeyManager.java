/*
 * Derives 20-byte SHA-1 keys for a remote connection. Probe keys come either from an account id or
 * from a client key plus a hex value. Authentication digests are chosen by a server's force-auth
 * bit flags or by its shared token. The nested factories are static helpers whose only shared
 * state is the logger and SHA1_LENGTH. Probe-key helpers fall back to 20 zero bytes when input is
 * empty or hashing fails, while the auth helpers return null on failure.
 */
package com.galsario.remote.utils;

import android.text.TextUtils;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.crypto.DigestUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StKeyManager {
	final private static Logger LOG = LoggerFactory.getLogger("ST-Main");
		
	
	/**
	 * Size of a SHA-1 digest in bytes; it also sizes the all-zero fallback probe key.
	 */
	public final static int SHA1_LENGTH = 20;
	
	public enum AUTH_TYPE_ENUM {
		BASIC_AUTH, HELLO_AUTH
	}

	
	public static class probeKeyFactory 
	{
		public static enum PROBE_TYPE {
			PROBE_TYPE_MASK_SPID,
			PROBE_TYPE_MASK_SC_SRS
		}
	
		/**
		 * Picks the hash by probe type: the SC_SRS type ignores spid, and the SPID type ignores
		 * both keys.
		 */
		public static byte[] getProbeKey(
				final PROBE_TYPE probe_type,
				final String spid,
				final String apiAPIKey,
				final String srsKey)
		{
			switch (probe_type)
			{
			case PROBE_TYPE_MASK_SC_SRS:
				return hashProbeKeySrs(apiAPIKey, srsKey);
			case PROBE_TYPE_MASK_SPID:
				return hashProbeKeySpid(spid);
			}
			return new byte[SHA1_LENGTH];
		}
	
		/**
		 * Digests str1's default-charset bytes followed by str2 decoded from hex, e.g. str1 "k"
		 * and str2 "0a0b" hash the bytes of "k" then 0x0A 0x0B. If either string is empty, or
		 * hashing throws, the zero-filled buffer is returned.
		 */
		private static byte[] hashProbeKeySrs(final String str1,
				final String str2) {
			byte[] hash = new byte[SHA1_LENGTH]; //20 byte
			if(!TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)) {					
				try {	
					byte[] beta = str1.getBytes();
					int alphaLength = str2.length();
					byte[] alpha = new byte[alphaLength];
					alpha = TypeConversion.hexToBytes(str2);	
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					if(null != beta) {
						md.update(beta);
					}
					if(null != alpha) {
						md.update(alpha);
					}
					hash = md.digest();
				} catch (Exception e) {
					LOG.error("StKeyManager::getProbeKey hash failed", e);
				}

			}
			return hash;
		}
	
		/**
		 * Lowercases first, so "ABC" and "abc" give the same key; an empty or null spid gives 20
		 * zero bytes.
		 */
		private static byte[] hashProbeKeySpid(final String spid) {
			byte[] hash = new byte[SHA1_LENGTH];
			String str;
			if(TextUtils.isEmpty(spid)) {
				return hash;
			} else {
				try {	
					str = spid.toLowerCase();
					// Initialize SHA-1
					MessageDigest sha = MessageDigest.getInstance("SHA-1");
					hash = sha.digest(str
							.getBytes());			    
				} catch (NoSuchAlgorithmException e) {
					LOG.error("StKeyManager::getProbeKey hash failed", e);
				}
			}
			return hash;
		}
	}
	
	public static class sha1AuthFactory {
		/**
		 * Shared servers ignore cred, key and macForceAuth, and hash the server's own token and
		 * credential together with helloKey.
		 */
		public static byte[] generateSha1AuthForServer(final ServerBean server, final String cred, final String key, final String helloKey){
			final int macForceAuth = server.getMacForceAuth();
			final byte[] res;

			if (server.isShared()) {
				res = generateSha1SharedAuth(server.getSharedToken(), server.getSharedCredential(), helloKey);
			} else {
				// Bit 0 (value 1) is tested before bit 2 (value 4), so macForceAuth 5 uses hello
				// auth and only values like 4 or 6 reach the security digest. With neither bit
				// set, e.g. 2, cred and key are used.
				if ((macForceAuth & 1) > 0) {
					//using hello auth
					res = generateSha1AuthBase(cred, helloKey);
				} else if ((macForceAuth & 4) > 0){
					//using sha1 security
					res = generateSha1AuthSecurity(cred, key, helloKey);
				} else {
					//using cred and key
					res = generateSha1AuthBase(cred, key);
				}
			}
			return res;
		}
		
		/**
		 * Same flag dispatch as generateSha1AuthForServer, for callers that hold only the flag
		 * value and no ServerBean.
		 */
		public static byte[] generateSha1Auth(final int macForceAuth, final String cred, final String key, final String helloKey){
			final byte[]  res;
			if ((macForceAuth & 1) > 0) {
				//using hello auth
				res = generateSha1AuthBase(cred, helloKey);
			} else if ((macForceAuth & 4) > 0){
				//using sha1 security
				res = generateSha1AuthSecurity(cred, key, helloKey);
			} else {
				//using cred and key
				res = generateSha1AuthBase(cred, key);
			}
			return res;
		}
		
		
		/**
		 * Returns the SHA-1 of the lowercased cred joined with key, or null if hashing throws,
		 * including the NullPointerException from a null cred.
		 */
		private static byte[] generateSha1AuthBase(final String cred, final String key){
			byte[] sha1_auth;
			try {
				sha1_auth = DigestUtil.sha1((cred.toLowerCase()+ key)
						.getBytes());	
			}catch(Exception e) {
				LOG.error("SessionConnectThread::generateSha1AuthBase encryptSHA:" + e.toString());
				sha1_auth = null;
			}
			
			return sha1_auth;
		}
		
		/**
		 * Digests lowercase(cred)+key, then the SHA-1 of helloKey when it is non-empty. A failure
		 * while hashing helloKey alone still yields the cred+key digest; null means the outer
		 * hashing failed.
		 */
		private static byte[] generateSha1AuthSecurity(final String cred, final String key, final String helloKey){
			byte[] sha1_auth;
			try {		
				MessageDigest md = MessageDigest.getInstance("SHA-1");
		
				byte[] cred_key = ((cred.toLowerCase() + key)).getBytes();
				md.update(cred_key);
				if(!TextUtils.isEmpty(helloKey)) {
					try {
						byte[] secondByteArray = DigestUtil.sha1(helloKey.getBytes());
						md.update(secondByteArray);
					} catch (Exception e) {
						// hello key hash failure is ignored
					}					
				}
				sha1_auth = md.digest();
			} catch (Exception e) {
				LOG.error("SessionConnectThread::generateSha1AuthSecurity encryptSHA:", e);
				sha1_auth = null;			
			}	
			
			return sha1_auth;
		}
		
		/**
		 * Digest order is token, decoded credential, then SHA-1 of helloKey if non-empty; any
		 * outer failure, such as a null token, returns null.
		 */
		private static byte[] generateSha1SharedAuth(final String token, final String credential, final String helloKey){
			byte[] sha1_auth;
			try {		
				MessageDigest md = MessageDigest.getInstance("SHA-1");
		
				byte[]token_bytes = token.getBytes();
				md.update(token_bytes);
				// The credential is hex text and is fed as its decoded bytes, while the token goes
				// in as plain string bytes.
				byte[]credential_bytes = TypeConversion.hexToBytes(credential);
				md.update(credential_bytes);
				if(!TextUtils.isEmpty(helloKey)) {
					try {
						byte[] secondByteArray = DigestUtil.sha1(helloKey.getBytes());
						md.update(secondByteArray);
					} catch (Exception e) {
						// hello key hash failure is ignored
					}					
				}
				sha1_auth = md.digest();
			} catch (Exception e) {
				LOG.error("SessionConnectThread::generateSha1SharedAuth encryptSHA:", e);
				sha1_auth = null;			
			}	
			
			return sha1_auth;
		}
	}
}
