// Stand-in for the body-measurement SDK's resource host (the CDN that BuildConfig.RESOURCE_BASE_URL
// names, https): a server on this machine that serves the files of a folder by their path, e.g.
// the API endpoint list and the model and sound files, and answers 404 for any other path. The
// models and sounds are not to be had: putSdkResources() writes plain placeholders of the sizes the
// SDK demands (ResourceUri), each model declaring, for the TFLite stand-in, the tensors PoseNet and
// Segment read and the values that fill its outputs: those of a picture with no person in it.
package servers;

import com.galsanix.sdk.res.ResourceUri;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ResourceHost implements AutoCloseable {
    // The heatmaps (output 2) hold logits: -8 scores every part at sigmoid(-8) < 0.001, so the
    // picture holds no person; a segment output of 0 marks every pixel background.
    private static final String POSE_NET = "input 1x513x513x3 FLOAT32\noutput 1x33x33x32 FLOAT32\n"
            + "output 1x33x33x32 FLOAT32\noutput 1x33x33x17 FLOAT32 -8\noutput 1x33x33x34 FLOAT32\n";
    private static final String SEGMENT = "input 1x384x384x3 FLOAT32\noutput 1x384x384x1 FLOAT32\n";

    private final File root;
    private final HttpsServer server;
    /** The path of every request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ResourceHost(int port, File root) throws IOException {
        this.root = root;
        server = Https.start(port, this::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        File file = new File(root, path);
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** Serves bytes under path, e.g. "APIENDPOINTS/mw_api_endpoints_cn.json". */
    public void put(String path, byte[] bytes) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Serves the endpoint list {"prod": [hosts]} under path. */
    public void putEndpoints(String path, String... hosts) throws IOException {
        StringBuilder json = new StringBuilder("{\"prod\": [");
        for (int i = 0; i < hosts.length; i++) {
            json.append(i > 0 ? ", " : "").append('"').append(hosts[i]).append('"');
        }
        put(path, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a placeholder for every model and sound file the SDK downloads, where DownloadService asks for it. */
    public void putSdkResources() throws IOException {
        for (Map.Entry<String, Integer> model : ResourceUri.INSTANCE.getTfMap().entrySet()) {
            String tensors = model.getKey().equals(ResourceUri.MODEL_POSENET) ? POSE_NET : SEGMENT;
            put("res/pose-net-model-android/" + model.getKey() + ".tflite",
                    placeholder("tflite-stand-in\n" + tensors + "\n", model.getValue()));
        }
        for (Map<String, Integer> sounds : List.of(ResourceUri.INSTANCE.getAudioMapZh(), ResourceUri.INSTANCE.getAudioMapEn())) {
            for (Map.Entry<String, Integer> sound : sounds.entrySet()) {
                put("res/pose-net-mp3-android/" + sound.getKey() + ".mp3", placeholder("", sound.getValue()));
            }
        }
    }

    private static byte[] placeholder(String head, int size) {
        byte[] bytes = new byte[size];
        byte[] text = head.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, bytes, 0, text.length);
        return bytes;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
