/*
 * Checks Base64Util's image handling: a 4000×1000 PNG comes back as 1000×250, a small picture
 * keeps its 900 width, a saved bitmap is written as JPEG, and a path that is not a local file
 * gives null.
 */
package com.renvifen.scanner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.renvifen.scanner.AppTest;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class Base64UtilTest extends AppTest {

    @Test
    public void largePicturesAreHalvedUntilTheyFitAndSavedAsJpeg() throws Exception {
        File big = File.createTempFile("big", ".png");
        ImageIO.write(new BufferedImage(4000, 1000, BufferedImage.TYPE_INT_RGB), "png", big);
        Bitmap bitmap = Base64Util.compressImageFromFile(big.getPath());
        assertEquals(1000, bitmap.getWidth());
        // Both sides shrink by the same factor of 4 (4000 to 1000, 1000 to 250), so the 4:1 aspect
        // ratio is kept.
        assertEquals(250, bitmap.getHeight());

        File small = picture("SMALL");
        assertEquals(900, Base64Util.compressImageFromFile(small.getPath()).getWidth());
        File saved = Base64Util.saveBitmapFile(bitmap, small.getPath());
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(saved)).next().getFormatName());
        assertNull(Base64Util.compressImageFromFile("http://files.scanner.example/files/missing.png"));
    }
}
