package lt.solderel.android.akropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * J0: the first launch shows the city picker and the bottom navigation bar. The README's start
 * command runs this test; it leaves the first screen as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestCase {

    @Test
    public void firstLaunchShowsCityPickerAndNavigation() throws Exception {
        launch();
        int[] buttons = {R.id.city_selection_btn_vilnius, R.id.city_selection_btn_kaunas,
                R.id.city_selection_btn_klaipeda, R.id.city_selection_btn_siauliai};
        for (int id : buttons) {
            assertTrue(view(id).isShown());
        }
        assertEquals(View.GONE, view(R.id.city_info).getVisibility());
        assertTrue(view(R.id.navigation).isShown());
        assertTrue(view(R.id.show_map_btn).isShown());

        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
