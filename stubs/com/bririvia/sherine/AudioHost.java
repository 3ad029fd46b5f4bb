package com.bririvia.sherine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the artist's audio host, which can't be had here: a small HTTP server on this
 * machine that serves the album's tracks under /tracks/, as the playlist's files name them. Each
 * track is a short WAV tone made here, and the host knows each track's tags.
 */
public final class AudioHost {
    /**
     * A served track's tags.
     */
    public static final class Track {
        public final String title;
        public final String artist;
        public final String album;
        public final String genre;
        public final String year;
        final int pitch;

        Track(String title, String artist, String album, String genre, String year, int pitch) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.year = year;
            this.pitch = pitch;
        }
    }

    /**
     * The served tracks, by their path on the host.
     */
    public static final Map<String, Track> TRACKS = new LinkedHashMap<String, Track>();

    static {
        TRACKS.put("tracks/01.wav", new Track("Opening", "Sherine", "Sherine", "Pop", "2020", 440));
        TRACKS.put("tracks/02.wav", new Track("Second Song", "Sherine", "Sherine", "Pop", "2020", 523));
        TRACKS.put("tracks/03.wav", new Track("Closing", "Sherine", "Sherine", "Pop", "2020", 659));
    }

    private final HttpServer server;

    /**
     * Serves the tracks on 127.0.0.1 at the given port, 0 for any free one.
     */
    public AudioHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Track track = TRACKS.get(exchange.getRequestURI().getPath().substring(1));
                if (track == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = wav(track.pitch);
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * The host's address, as the audio host setting takes it.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * One second of a sine tone: 8 kHz, mono, 8 bits.
     */
    static byte[] wav(int pitch) {
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        int32(out, 36 + rate);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        int32(out, 16);
        int32(out, 1 | 1 << 16);      // PCM, one channel
        int32(out, rate);
        int32(out, rate);             // bytes per second
        int32(out, 1 | 8 << 16);      // block align 1, 8 bits a sample
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        int32(out, rate);
        for (int i = 0; i < rate; i++) {
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write(value >>> (8 * i));
        }
    }
}
