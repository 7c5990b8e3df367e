// Stand-in for the uni-app host app's launcher activity, which the launcher icon aliases of
// AndroidManifest.xml target. It shows nothing.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
