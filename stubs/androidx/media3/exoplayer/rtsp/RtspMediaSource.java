/*
 * Stand-in for androidx.media3.exoplayer.rtsp.RtspMediaSource.
 *
 * androidx.media3:media3-exoplayer-rtsp is not served to this build at any version, so this plain
 * class takes its place with only the members StreamPlayer calls (Factory() and
 * createMediaSource). It plays nothing: the source never prepares, and the player gets an
 * IOException saying RTSP is not available, so StreamPlayer reports the source as failed and the
 * app moves on to the next source.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.upstream.Allocator;
import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {

  /** Creates {@link RtspMediaSource} instances. */
  public static final class Factory {

    public Factory() {}

    public RtspMediaSource createMediaSource(MediaItem mediaItem) {
      return new RtspMediaSource(mediaItem);
    }
  }

  private final MediaItem mediaItem;

  private RtspMediaSource(MediaItem mediaItem) {
    this.mediaItem = mediaItem;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  protected void prepareSourceInternal(TransferListener mediaTransferListener) {
    // No timeline is ever published; the player learns of the failure below.
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    throw new IOException("RTSP is not available in this build");
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    throw new UnsupportedOperationException("RTSP is not available in this build");
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {}

  @Override
  protected void releaseSourceInternal() {}
}
