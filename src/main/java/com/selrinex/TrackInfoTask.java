package com.selrinex;

import android.os.AsyncTask;

/**
 * A background fetch for the track-info dialog. The screens keep whichever kind is running in one
 * field of this type, so they can cancel it when the progress dialog is cancelled or the screen is
 * destroyed. A cancelled task never calls its listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
