/*
 * Round-trips data classes through a Parcel with their CREATORs and checks that what comes back is
 * equal and that the whole parcel was read. The second test builds a parcel by hand with
 * SafeParcelWriter. It shows that the reader skips a field id it does not know and throws
 * ReadException when the parcel's first int has been overwritten.
 */
package ashy.earl.common.safeparcel

import android.os.Parcel
import android.os.Parcelable
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import com.dorsazo.data.WhiteApp
import com.dorsazo.data.WhiteList
import com.dorsazo.player.client.data.AnimationInfo
import com.dorsazo.player.client.data.PlayInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeParcelReaderTest {

    /** Writes the value, reads it back with its creator and checks the whole parcel was read. */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val read = creator.createFromParcel(parcel)
        // Equal size and position mean the creator read every byte that was written, no more and
        // no fewer, so a reader that leaves data behind fails here even when the objects compare
        // equal.
        assertEquals(parcel.dataSize(), parcel.dataPosition())
        parcel.recycle()
        return read
    }

    @Test
    fun dataClassesSurviveTheRoundTrip() {
        // uid is larger than an Int can hold, so it only survives if it is carried as a long.
        val screen = ScreenInfo(envToken = "t", version = "12", id = 42, key = "key", bind = true,
            uid = 7_000_000_000L, orientation = ScreenInfo.ORIENTATION_PORTRAIT,
            subScreenInfos = listOf(ScreenInfo.SubScreenInfo(3, "hdmi", 1, 2)))
        assertEquals(screen, roundTrip(screen, ScreenInfo.CREATOR))
        val whiteList = WhiteList("5", listOf(WhiteApp("a.b", "ab"), WhiteApp("c.d", "cd", 2, false)))
        assertEquals(whiteList, roundTrip(whiteList, WhiteList.CREATOR))
        val config = ConfigInfo(9, mapOf("launchReset" to "1", "floatbuttonflag" to "0"))
        assertEquals(config, roundTrip(config, ConfigInfo.CREATOR))

        // PlayInfo is checked field by field through its nested objects rather than with one
        // equals call.
        val play = roundTrip(PlayInfo(2, PlayInfo.ItemInfo("video", 11), AnimationInfo(1, 300),
            PlayInfo.PlayControl(3, 4000, 1)), PlayInfo.CREATOR)
        assertEquals(listOf(2, "video", 11L, 300L, 4000L),
            listOf(play.playType, play.extraItemInfo.sectionType, play.extraItemInfo.sectionId,
                play.animationInfo.duration, play.playControl.playDuration))
    }

    @Test
    fun unknownFieldsAreSkippedAndABadHeaderIsRefused() {
        // a newer writer's field 9 between known ones
        val parcel = Parcel.obtain()
        // writeStart returns a position that writeEnd takes back, so the two calls bracket the
        // fields written between them.
        val start = SafeParcelWriter.writeStart(parcel)
        SafeParcelWriter.writeString(parcel, 1, "a.b")
        SafeParcelWriter.writeString(parcel, 9, "from a newer writer")
        SafeParcelWriter.writeInt(parcel, 3, 2)
        SafeParcelWriter.writeEnd(parcel, start)
        parcel.setDataPosition(0)
        // Field 9 is skipped, fields 1 and 3 are read, and the field that was never written keeps
        // its default, as the expected "" and true show.
        assertEquals(WhiteApp("a.b", "", 2, true), WhiteApp.CREATOR.createFromParcel(parcel))

        parcel.setDataPosition(0)
        // Overwrites the int at position 0, where writeStart began the parcel, so the reader meets
        // a header it refuses.
        parcel.writeInt(0x12345678)
        parcel.setDataPosition(0)
        assertThrows(SafeParcelReader.ReadException::class.java) {
            WhiteApp.CREATOR.createFromParcel(parcel)
        }
        parcel.recycle()
    }
}
