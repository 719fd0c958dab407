/*
 * Wraps a SharedPreferences instance for reading and writing ints and arbitrary objects. Objects
 * are turned into bytes with Java serialization, stored as a Base64 string, and read back the
 * reverse way.
 */
package com.caltenix.calci;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class PreferenceStore {

    private SharedPreferences preferences;

    PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    int readInt(String key) {
        // Returns -1 when the key is absent.
        return preferences.getInt(key, -1);
    }

    void writeInt(String key, int value) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * The object and everything it references must be Serializable; otherwise the IOException is
     * only printed and nothing is stored.
     */
    void writeObject(String key, Object object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(object);

            String base64 = new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, base64);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is missing or deserialising throws; callers must cast the result
     * themselves.
     */
    Object readObject(String key) {
        String base64 = preferences.getString(key, null);

        if (base64 != null) {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            try {
                ObjectInputStream in = new ObjectInputStream(bais);
                return in.readObject();
            } catch (Exception ex) {
            }
        }

        return null;
    }
}
