/*
 * Two Robolectric shadows that UpdateTest installs so that reading a downloaded APK's signature
 * works on the JVM. One reports the signers from the real SigningDetails when none were set on the
 * shadow. The other replaces the memory-mapped read used when feeding APK content to a digester
 * with a positional read from a file channel.
 */
package cn.lannevel.homepayroll

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo

/** Signers parsed from an APK live in the real SigningDetails, which Robolectric's shadow doesn't read. */
@Implements(SigningInfo::class)
class FallbackSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var real: SigningInfo

    @Implementation
    public override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: real.signingDetails?.signatures
}

/** The real one maps memory through a libcore DirectByteBuffer constructor that OpenJDK lacks. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ChannelFileDataSource {
    @RealObject
    private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        // Reads a private field of the real data source by reflection; the cast to T is unchecked.
        fun <T> field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real) as T
        val buffer = ByteBuffer.allocate(size)
        // The channel isn't closed: that would close the parser's descriptor.
        val channel = FileInputStream(field<FileDescriptor>("mFd")).channel
        // A positional read leaves the channel's own position alone, and it may return fewer bytes
        // than asked, hence the loop. The file offset is mFilePosition + offset + bytes read so
        // far. A -1 at end of file fails the check, so a range that runs past the file throws
        // IllegalStateException instead of looping forever.
        while (buffer.hasRemaining()) {
            check(channel.read(buffer, field<Long>("mFilePosition") + offset + buffer.position()) >= 0)
        }
        // flip sets the limit to the bytes read and the position to zero, so the digester consumes
        // the whole range.
        buffer.flip()
        // DataDigester is not in the public SDK, so consume is looked up and called by reflection.
        Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer::class.java)
            .apply { isAccessible = true }.invoke(digester, buffer)
    }
}
