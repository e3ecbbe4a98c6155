/*
 * Stand-in for the network IP camera that the app watches (a device, not part of the app).
 * A small HTTP server on 127.0.0.1 answering the CGI calls the app makes, behind HTTP Basic auth:
 * camera type, PTZ presets and moves, GPIO outputs, a JPEG stream it renders itself (sized by Size,
 * coloured by CH) and a mu-law audio stream of a 1 kHz tone.
 * Run by itself: java stubs/camera/CameraStub.java PORT ACCOUNT PASSWORD
 */
package camera;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class CameraStub {
    private static final String[] PRESETS = { "Door", "Window", "Gate" };
    private static final Color[] CHANNEL_COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> lastQuery = new ConcurrentHashMap<>();
    private final boolean[] outputs = new boolean[2];
    private int pan, tilt, zoom;

    public static void main(String[] args) throws IOException {
        CameraStub camera = new CameraStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("camera stand-in on http://127.0.0.1:" + camera.getPort());
    }

    /** Starts serving at once; port 0 takes a free one. */
    public CameraStub(int port, final String account, final String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BasicAuthenticator auth = new BasicAuthenticator("camera") {
            @Override
            public boolean checkCredentials(String user, String pwd) {
                return account.equals(user) && password.equals(pwd);
            }
        };
        String[] paths = { "/GetCameraType.cgi", "/GetPTZ.cgi", "/SetPTZ.cgi", "/GetGPIO.cgi",
                "/SetGPIO.cgi", "/GetData.cgi", "/GetStream.cgi" };
        for (String path : paths) {
            server.createContext(path, this::handle).setAuthenticator(auth);
        }
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The query string of the last request to path, or null. */
    public String lastQuery(String path) {
        return lastQuery.get(path);
    }

    public synchronized String ptzPosition() {
        return "pan=" + pan + " tilt=" + tilt + " zoom=" + zoom;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        lastQuery.put(path, query == null ? "" : query);
        Map<String, String> args = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) args.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        try {
            switch (path) {
                case "/GetCameraType.cgi":
                    reply(ex, 200, "Ptz=1<br>IO_OutputNum=" + outputs.length + "<br>VideoNum="
                            + CHANNEL_COLOURS.length + "<br>AudioNum=1<br>2-Way=0");
                    break;
                case "/GetPTZ.cgi":
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < PRESETS.length; i++) {
                        names.append(i > 0 ? "<br>" : "").append(String.format("PName%02d=%s", i + 1, PRESETS[i]));
                    }
                    reply(ex, 200, names.toString());
                    break;
                case "/SetPTZ.cgi":
                    reply(ex, move(args.get("Dir")) ? 200 : 400, "OK");
                    break;
                case "/GetGPIO.cgi":
                    reply(ex, 200, gpio());
                    break;
                case "/SetGPIO.cgi":
                    setGpio(args);
                    reply(ex, 200, "OK");
                    break;
                case "/GetData.cgi":
                    streamVideo(ex, args);
                    break;
                default:
                    streamAudio(ex);
                    break;
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private synchronized boolean move(String dir) {
        if (dir == null) return false;
        switch (dir) {
            case "Left": pan--; break;
            case "Right": pan++; break;
            case "Up": tilt++; break;
            case "Down": tilt--; break;
            case "ZoomIn": zoom++; break;
            case "ZoomOut": zoom--; break;
            case "Home": pan = 0; tilt = 0; break;
            default:
                if (!dir.startsWith("Point")) return false;
                int n = Integer.parseInt(dir.substring(5));
                if (n < 1 || n > PRESETS.length) return false;
                pan = 30 * n;
                tilt = 0;
        }
        return true;
    }

    private synchronized String gpio() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < outputs.length; i++) {
            sb.append(i > 0 ? "<br>" : "").append("Output").append(i + 1).append('=').append(outputs[i] ? 1 : 0);
        }
        return sb.toString();
    }

    private synchronized void setGpio(Map<String, String> args) {
        for (int i = 0; i < outputs.length; i++) {
            String state = args.get("Out" + (i + 1) + "STA");
            if (state != null) outputs[i] = "1".equals(state);
        }
    }

    private void streamVideo(HttpExchange ex, Map<String, String> args) throws IOException {
        int width, height;
        switch (String.valueOf(args.get("Size"))) {
            case "qcif": width = 176; height = 144; break;
            case "cif": width = 352; height = 288; break;
            case "vga": width = 640; height = 480; break;
            case "d1": width = 720; height = 480; break;
            default: reply(ex, 400, "Size"); return;
        }
        int ch;
        try {
            ch = Integer.parseInt(args.get("CH"));
        } catch (NumberFormatException e) {
            ch = 0;
        }
        if (!"jpeg".equals(args.get("Codec")) || ch < 1 || ch > CHANNEL_COLOURS.length) {
            reply(ex, 400, "Codec or CH");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.getResponseHeaders().set("Connection", "close"); // the stream ends only with the connection
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        try {
            for (int frame = 0; ; frame++) {
                Graphics2D g = img.createGraphics();
                g.setColor(CHANNEL_COLOURS[ch - 1]);
                g.fillRect(0, 0, width, height);
                g.setColor(Color.WHITE);
                g.fillRect((frame * 8) % width, 0, 8, height);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", jpeg);
                String head = "--frame\r\nContent-Type: image/jpeg;\r\nContent-Length: " + jpeg.size() + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                jpeg.writeTo(out);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer went away or the camera stops
        }
    }

    /** 20-byte header ("3297", payload offset, type 5, twice the length at 12..14), then mu-law. */
    private void streamAudio(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        final int samples = 320; // 40 ms at 8 kHz
        byte[] packet = new byte[20 + samples];
        System.arraycopy("3297".getBytes(StandardCharsets.US_ASCII), 0, packet, 0, 4);
        packet[4] = 20;
        packet[5] = 5;
        packet[12] = (byte) ((2 * samples) & 0xFF);
        packet[13] = (byte) (((2 * samples) >> 8) & 0xFF);
        packet[14] = (byte) (((2 * samples) >> 16) & 0xFF);
        try {
            for (long n = 0; ; ) {
                for (int i = 0; i < samples; i++, n++) {
                    packet[20 + i] = muLaw((int) (8000 * Math.sin(2 * Math.PI * 1000 * n / 8000.0)));
                }
                out.write(packet);
                out.flush();
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the camera stops
        }
    }

    /** G.711 mu-law of one 16-bit sample. */
    static byte muLaw(int pcm) {
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0) pcm = -pcm;
        if (pcm > 32635) pcm = 32635;
        pcm += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
