/*
 * Stores a few app settings in one private SharedPreferences file: an integer source ID and three
 * boolean flags. Each save method opens an editor, writes one key and calls apply, so the getters
 * see the new value at once while the disk write happens in the background. Each getter returns a
 * fixed default while its key has never been written.
 */
package info.androidhive.materialdesign.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalPreferences {

    private SharedPreferences preferences;
    private String KEY_SOURCE_ID = "sourceID";
    private String KEY_INIT_MESSAGE_SHOWN = "init_message_shown";
    private String KEY_DISCLAIMER_HIDDEN = "disclaimer_hidden";
    private String KEY_EXT_DISCLAIMER_HIDDEN = "ext_disclaimer_hidden";

    public LocalPreferences(Context context){
        this.preferences = context.getSharedPreferences("maxtorzAppPreferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * putInt takes an int, so the Integer is unboxed and sourceID must not be null.
     */
    public void saveSourceID(Integer sourceID){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_SOURCE_ID, sourceID);
        editor.apply();
    }

    /**
     * This method can only set the flag to true.
     */
    public void saveInitMessageShown(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_INIT_MESSAGE_SHOWN, true);
        editor.apply();
    }

    public void saveDisclaimerHidden(boolean hidden){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_DISCLAIMER_HIDDEN, hidden);
        editor.apply();
    }

    public void saveEXTDisclaimerHidden(boolean hidden){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_EXT_DISCLAIMER_HIDDEN, hidden);
        editor.apply();
    }

    /**
     * Returns 0 until saveSourceID has stored a value.
     */
    public Integer getSourceID() {
        return preferences.getInt(KEY_SOURCE_ID, 0);
    }

    public boolean getInitMessageShown() {
        return preferences.getBoolean(KEY_INIT_MESSAGE_SHOWN, false);
    }

    public boolean getDisclaimerHidden() {
        return preferences.getBoolean(KEY_DISCLAIMER_HIDDEN, false);
    }

}
