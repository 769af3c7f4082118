/*
 * Joins recorded MP4 segments with the mp4parser library. concat reads every input and sorts its
 * tracks by handler into video and audio. It then appends each kind into a single track and writes
 * the built movie to the output file.
 */
package jp.co.dalrizo.openrec.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins MP4 files.
 */
public final class MovieParser {
    private static final String TAG = MovieParser.class.getSimpleName();

    /**
     * Joins the MP4 files, in order, into one: their video tracks one after another, and their
     * audio tracks likewise. A failure is logged and leaves no joined file.
     */
    public static void concat(List<String> inputFiles, String outputFile) {
        List<Track> videoTracks = new ArrayList<>();
        List<Track> audioTracks = new ArrayList<>();
        try {
            for (String input : inputFiles) {
                // Tracks with any other handler type are dropped.
                for (Track track : MovieCreator.build(input).getTracks()) {
                    if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    } else if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    }
                }
            }
            Movie movie = new Movie();
            if (!videoTracks.isEmpty()) {
                // AppendTrack plays its tracks one after another in list order, so the segments
                // keep the input order. If the inputs hold no video, no video track is added, and
                // an empty input list gives a movie with no tracks.
                movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            }
            if (!audioTracks.isEmpty()) {
                movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            Container container = new DefaultMp4Builder().build(movie);
            // try-with-resources closes the stream even when writing fails; the catch below then
            // deletes what was written.
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                container.writeContainer(out.getChannel());
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e);
            // A read failure happens before the output is opened, so this delete then removes any
            // earlier file at that path.
            new java.io.File(outputFile).delete();
        }
    }
}
