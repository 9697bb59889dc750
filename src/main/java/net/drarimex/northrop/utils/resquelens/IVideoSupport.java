/*
 * Contract that lets the rescue-lens code trigger a back action and reach an Android Context.
 */
package net.drarimex.northrop.utils.resquelens;

import android.content.Context;

public interface IVideoSupport {
    void onBack();

    public Context getContext();

}
