// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg, not served): runs the few ffmpeg command forms the app issues,
// encoding with jcodec (JPEG frames, read by the JDK's ImageIO, to H.264 MP4) and joining/muxing with mp4parser (concat list, MP4 video + MP3 audio).
package com.arthenica.mobileffmpeg;

import android.os.AsyncTask;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.mp4parser.Container;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.MP3TrackImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    /** Runs the command on a background thread; the callback gets its return code on the main thread. */
    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long id = executionIds.incrementAndGet();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return run(id, arguments);
            }

            @Override
            protected void onPostExecute(Integer rc) {
                if (callback != null) callback.apply(id, rc);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return id;
    }

    static int run(long id, String[] args) {
        synchronized (Config.lastCommandOutput) {
            Config.lastCommandOutput.setLength(0);
        }
        try {
            List<Map<String, String>> inputs = new ArrayList<>();
            Map<String, String> options = new HashMap<>();
            List<String> maps = new ArrayList<>();
            for (int i = 0; i < args.length - 1; i++) {
                String a = args[i];
                if (a.equals("-i")) {
                    options.put("file", args[++i]);
                    inputs.add(options);
                    options = new HashMap<>();
                } else if (a.equals("-map")) {
                    maps.add(args[++i]);
                } else if (a.equals("-y") || a.equals("-an")) {
                    options.put(a, "");
                } else if (a.startsWith("-")) {
                    options.put(a, args[++i]);
                }
            }
            String output = args[args.length - 1];
            if (inputs.isEmpty()) throw new IOException("no input");
            Map<String, String> in = inputs.get(0);
            if ("concat".equals(in.get("-f"))) {
                concat(id, readList(in.get("file")), output);
            } else if (inputs.size() == 2) {
                mux(id, inputs.get(0).get("file"), inputs.get(1).get("file"), output);
            } else if ("image2".equals(in.get("-f"))) {
                frames(id, in.get("file"), number(in.get("-start_number"), 0), number(options.get("-vframes"), Integer.MAX_VALUE),
                        number(in.get("-r"), 25), output);
            } else if ("1".equals(in.get("-loop"))) {
                int rate = number(options.get("-r"), 25);
                still(id, in.get("file"), rate, output);
            } else {
                throw new IOException("unsupported command");
            }
            Config.log(id, "done: " + output);
            return Config.RETURN_CODE_SUCCESS;
        } catch (Exception | LinkageError e) {
            Config.log(id, "failed: " + e);
            new File(args[args.length - 1]).delete();
            return 1;
        }
    }

    private static int number(String s, int fallback) {
        return s == null ? fallback : Integer.parseInt(s);
    }

    /** A JPEG frame as an RGB picture of its own size (the JDK's ImageIO reads what Bitmap.compress writes). */
    private static Picture decodeJpeg(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("not an image: " + file);
        Picture rgb = Picture.create(image.getWidth(), image.getHeight(), ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int y = 0, i = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getRGB(x, y);
                // jcodec keeps samples as signed bytes, value - 128
                data[i++] = (byte) (((pixel >> 16) & 0xff) - 128);
                data[i++] = (byte) (((pixel >> 8) & 0xff) - 128);
                data[i++] = (byte) ((pixel & 0xff) - 128);
            }
        }
        return rgb;
    }

    /** image2 input: frames pattern % start .. start + count - 1 (stops at the first missing one) at fps. */
    private static void frames(long id, String pattern, int start, int count, int fps, String output) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(new File(output)), Rational.R(fps, 1));
        int n = 0;
        for (; n < count; n++) {
            File frame = new File(String.format(pattern, start + n));
            if (!frame.exists()) break;
            encoder.encodeNativeFrame(decodeJpeg(frame));
            Config.statistics(n + 1, (n + 1) * 1000 / fps);
        }
        encoder.finish();
        if (n == 0) throw new IOException("no frames at " + pattern);
    }

    /** A looped still image: one second of it at rate frames per second. */
    private static void still(long id, String image, int rate, String output) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(new File(output)), Rational.R(rate, 1));
        Picture picture = decodeJpeg(new File(image));
        for (int n = 0; n < rate; n++) encoder.encodeNativeFrame(picture);
        encoder.finish();
    }

    /** concat demuxer list: lines of file 'path'. */
    private static List<String> readList(String listFile) throws IOException {
        List<String> files = new ArrayList<>();
        for (String line : Files.readAllLines(new File(listFile).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("file ")) files.add(line.substring(5).trim().replaceAll("^'|'$", ""));
        }
        return files;
    }

    private static void concat(long id, List<String> files, String output) throws IOException {
        List<Track> video = new ArrayList<>(), audio = new ArrayList<>();
        for (String f : files) {
            for (Track t : MovieCreator.build(f).getTracks()) {
                ("soun".equals(t.getHandler()) ? audio : video).add(t);
            }
        }
        Movie movie = new Movie();
        if (!video.isEmpty()) movie.addTrack(new AppendTrack(video.toArray(new Track[0])));
        if (!audio.isEmpty()) movie.addTrack(new AppendTrack(audio.toArray(new Track[0])));
        write(movie, output);
    }

    /** Video stream of the first input and the MP3 audio of the second, both copied. */
    private static void mux(long id, String videoFile, String audioFile, String output) throws IOException {
        Movie movie = new Movie();
        for (Track t : MovieCreator.build(videoFile).getTracks()) {
            if ("vide".equals(t.getHandler())) movie.addTrack(t);
        }
        movie.addTrack(new MP3TrackImpl(new FileDataSourceImpl(audioFile)));
        write(movie, output);
    }

    private static void write(Movie movie, String output) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(output); FileChannel channel = out.getChannel()) {
            container.writeContainer(channel);
        }
    }
}
