/*
 * Wraps a private SharedPreferences file and stores boolean, number and string values as encrypted
 * text. The editor turns each value into its string form, encrypts it with a shared StringCipher
 * and writes it under the plain key. The getters decrypt that text and parse it back. Keys are
 * stored as given, so contains and change listeners pass straight to the underlying file. The
 * cipher is a static field set only in getInstance, so getInstance must run before any read or
 * write, even for objects made with the public constructor.
 */
package com.galsario.remote.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.galsario.remote.utils.Common;

import java.util.Map;
import java.util.Set;

public class EncryptedPreferences implements SharedPreferences {
    private static EncryptedPreferences instance = null;
    private static StringCipher cipher;
    protected static final String PREFS_SUFFIX = "STR_SP";

    /**
     * The file is named after the package name plus ".STR_SP". The cipher key comes from the
     * package name, the device's ANDROID_ID and Common.keyBytes, so the key changes if ANDROID_ID
     * changes.
     */
    public static synchronized EncryptedPreferences getInstance(Context context){
    	if(instance==null){
    		SharedPreferences prefs = context.getSharedPreferences(
			                context.getPackageName()+"."+PREFS_SUFFIX , Context.MODE_PRIVATE);
    		instance = new EncryptedPreferences(context,prefs);
    		cipher = new StringCipher(Common.keyBytes, context.getPackageName(), 
    				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    	}
    	return instance;
    }
    
    public EncryptedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        this.context = context;
    }

    public EncryptedEditor newEditor() {
        return new EncryptedEditor();
    }

    protected Context context;

    protected SharedPreferences delegate;
    
    @Override
	public SharedPreferences.Editor edit() {
		return newEditor();
	}

    @Override
	public Map<String, ?> getAll() {
		// Listing all entries is not supported, so callers must read each value by its key.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
        String encrypted = delegate.getString(key, null);
        if (encrypted != null) {
            // A value that fails to decrypt comes back as null, and Boolean.parseBoolean(null)
            // gives false rather than defaultValue.
            return Boolean.parseBoolean(decryptValue(encrypted));
        }
        return defaultValue;
	}

	@Override
	public float getFloat(String key, float defaultValue) {
        String encrypted = delegate.getString(key, null);
        // Text that decrypts but is not a number throws NumberFormatException, for example a key
        // written with putString and then read with a numeric getter.
        if (encrypted != null) {
            // If decryption fails, defaultValue is returned. getInt and getLong behave the same.
            String decrypted = decryptValue(encrypted);
            return decrypted != null ? Float.parseFloat(decrypted) : defaultValue;
        }
        return defaultValue;
	}

	@Override
	public int getInt(String key, int defaultValue) {
        String encrypted = delegate.getString(key, null);
        if (encrypted != null) {
            String decrypted = decryptValue(encrypted);
            return decrypted != null ? Integer.parseInt(decrypted) : defaultValue;
        }
        return defaultValue;
	}

	@Override
	public long getLong(String key, long defaultValue) {
        String encrypted = delegate.getString(key, null);
        if (encrypted != null) {
            String decrypted = decryptValue(encrypted);
            return decrypted != null ? Long.parseLong(decrypted) : defaultValue;
        }
        return defaultValue;
	}

    @Override
    public Set<String> getStringSet(String s, Set<String> strings) {
        return null;
    }

    @Override
	public String getString(String key, String defaultValue) {
        String encrypted = delegate.getString(key, null);
        if (encrypted != null) {
            // defaultValue applies only when the key is absent. A stored value that fails to
            // decrypt returns null instead.
            return decryptValue(encrypted);
        }
        return defaultValue;
	}

	@Override
	public boolean contains(String key) {
		return delegate.contains(key);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}
    
    protected String encryptKey(String data) {
    	return cipher.encrypt(data);
    }
    
    /**
     * Decryption failures show up as null here, because StringCipher.decrypt logs the error and
     * returns null.
     */
    protected String decryptValue(String data){
    	return cipher.decrypt(data);
    }
  

    public class EncryptedEditor implements SharedPreferences.Editor {

        protected SharedPreferences.Editor delegate;

        /**
         * Each editor opens its own edit session on the underlying file, so its changes become
         * visible only after apply or commit on that same editor.
         */
        public EncryptedEditor() {
            delegate = EncryptedPreferences.this.delegate.edit();
        }

        /**
         * The stored text is the encryption of the value's string form; for example, true is
         * stored as the encryption of "true". Because of this, any typed getter can later decrypt
         * and parse it.
         */
        public EncryptedEditor putEncryptedBoolean(String key, boolean value) {
            delegate.putString(key, encryptKey(Boolean.toString(value)));
            return this;
        }
        
        public EncryptedEditor putEncryptedFloat(String key, float value) {
            delegate.putString(key, encryptKey(Float.toString(value)));
            return this;
        }        

        public EncryptedEditor putEncryptedInt(String key, int value) {
            delegate.putString(key, encryptKey(Integer.toString(value)));
            return this;
        }

        public EncryptedEditor putEncryptedLong(String key, long value) {
            delegate.putString(key, encryptKey(Long.toString(value)));
            return this;
        }
        
        public EncryptedEditor putEncryptedString(String key, String value) {
            delegate.putString(key, encryptKey(value));
            return this;
        }

        @Override
        public Editor putStringSet(String s, Set<String> strings) {
            return null;
        }

        @Override
        public void apply() {
            delegate.apply();
        }

        /**
         * Takes effect on apply or commit and empties the whole underlying file, including entries
         * that were not written through this class.
         */
        public EncryptedEditor clearAll() {
            delegate.clear();
            return this;
        }

        @Override
		public boolean commit() {
            return delegate.commit();
        }

        public EncryptedEditor removeEncrypted(String key) {
            delegate.remove(key);
            return this;
        }
        
		@Override
		public Editor clear() {
			return clearAll();
		}

		/**
		 * The standard Editor put and remove methods forward to the encrypted variants, so code
		 * that only knows SharedPreferences.Editor still stores encrypted text.
		 */
		@Override
		public Editor putBoolean(String key, boolean value) {
			return putEncryptedBoolean(key, value);
		}

		@Override
		public Editor putFloat(String key, float value) {
	        return putEncryptedFloat(key, value);
		}

		@Override
		public Editor putInt(String key, int value) {
			return putEncryptedInt(key, value);			
		}

		@Override
		public Editor putLong(String key, long value) {
			return putEncryptedLong(key, value);
		}

		@Override
		public Editor putString(String key, String value) {
			return putEncryptedString(key, value);
		}

		@Override
		public Editor remove(String key) {
			return removeEncrypted(key);
		}
    }

}
