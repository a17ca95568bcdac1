package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Initializations;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void startsInDemoWithDemoClockingTypesAndMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(Demo.getInstance().isDemo());
        assertEquals(3, Initializations.getInstance(activity).getAlEmployees().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPonto).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlProduction).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlAccess).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlIncident).getVisibility());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.nav_settings).isVisible());
        assertTrue(menu.findItem(R.id.nav_employees).isVisible());
        assertTrue(menu.findItem(R.id.nav_presences_absences).isVisible());
    }
}
