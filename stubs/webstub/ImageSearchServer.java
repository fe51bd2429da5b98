/*
 * Stand-in for the image-search web service that the extractor's image page uploads to (its
 * search page, which embeds the "sdkParams" value, and its upload form), which can't be reached
 * from here. A small HTTP server on this machine answers in the shape the app parses:
 *   GET  /pcpage/index      a page embedding a fresh sdkParams value;
 *   POST /upload            form fields image (Base64) and sdkParams; the image is decoded and
 *                           kept, and the reply is {"status":0,"msg":"Success","data":{"url":...}}
 *                           with the address of the found picture (the upload itself, as PNG);
 *                           an sdkParams it never issued or an image it can't decode gives
 *                           another status and msg;
 *   GET  /image/N.png       a kept picture.
 * Point the setting at it: -Dimagesearch.host=http://127.0.0.1:PORT (main prints it).
 */
package webstub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class ImageSearchServer extends LocalServer {
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final List<byte[]> images = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1 at the given port (0: any free one). */
    public ImageSearchServer(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        ImageSearchServer server = new ImageSearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dimagesearch.host=" + server.host());
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/pcpage/index".equals(path)) {
                String sdkParams = UUID.randomUUID().toString().replace("-", "");
                issued.add(sdkParams);
                send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><script>window.conf = {\"sdkParams\":\"" + sdkParams + "\"};</script></html>")
                                .getBytes(StandardCharsets.UTF_8));
            } else if ("/upload".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                upload(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.matches("/image/\\d+\\.png") && index(path) < images.size()) {
                send(exchange, 200, "image/png", images.get(index(path)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void upload(HttpExchange exchange, Map<String, String> form) throws IOException {
        JSONObject reply = new JSONObject();
        BufferedImage image = null;
        if (form.get("sdkParams") == null || !issued.contains(form.get("sdkParams"))) {
            reply.put("status", 1);
            reply.put("msg", "sdkParams invalid");
        } else if ((image = decode(form.get("image"))) == null) {
            reply.put("status", 2);
            reply.put("msg", "image unreadable");
        } else {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            images.add(png.toByteArray());
            JSONObject data = new JSONObject();
            data.put("url", host() + "/image/" + (images.size() - 1) + ".png");
            reply.put("status", 0);
            reply.put("msg", "Success");
            reply.put("data", data);
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static BufferedImage decode(String base64) {
        try {
            return base64 == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static int index(String path) {
        return Integer.parseInt(path.substring("/image/".length(), path.length() - ".png".length()));
    }
}
