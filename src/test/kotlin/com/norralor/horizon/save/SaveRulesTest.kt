/*
 * Checks MotionPhoto.build on an 8×8 JPEG. The still stays byte-for-byte intact except for one XMP
 * segment inserted right after its APP0 segment, and the clip is appended at the end. The XMP
 * records the clip's length.
 */
package com.norralor.horizon.save

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaveRulesTest {
    @Test
    fun motionPhotoKeepsTheJpegAndAppendsTheClipItsXmpMeasures() {
        val still = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val clip = ByteArray(1234) { 7 }
        val photo = MotionPhoto.build(still, clip)
        // Offset just past APP0: 2 bytes of start marker and 2 of APP0 marker, then the big-endian
        // length, which counts its own 2 bytes.
        val app0 = 4 + ((still[4].toInt() and 0xFF) shl 8 or (still[5].toInt() and 0xFF))
        assertArrayEquals(still.copyOfRange(0, app0), photo.copyOfRange(0, app0))
        // The byte after app0 must be E1, the APP1 marker type that XMP uses in JPEG.
        assertEquals(0xE1.toByte(), photo[app0 + 1])
        val length = (photo[app0 + 2].toInt() and 0xFF) shl 8 or (photo[app0 + 3].toInt() and 0xFF)
        // The segment length includes its own 2 length bytes, hence length - 2 bytes of XMP text.
        val xmp = String(photo, app0 + 4, length - 2)
        assertTrue(xmp.startsWith("http://ns.adobe.com/xap/1.0/\u0000"))
        // Item:Length must equal the clip's 1234 bytes.
        assertTrue(xmp.contains("GCamera:MotionPhoto=\"1\"") && xmp.contains("Item:Length=\"1234\""))
        // The rest of the still resumes 2 marker bytes plus length past app0.
        assertArrayEquals(still.copyOfRange(app0, still.size), photo.copyOfRange(app0 + 2 + length, photo.size - clip.size))
        assertArrayEquals(clip, photo.copyOfRange(photo.size - clip.size, photo.size))
    }
}
