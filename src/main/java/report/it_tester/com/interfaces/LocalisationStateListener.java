/*
 * Callback contract that receives a new Location together with a text form of its coordinates.
 */
package report.it_tester.com.interfaces;

import android.location.Location;

public interface LocalisationStateListener {
    void onUpdatePosition(Location location, String coordonate);
}
