// Stand-in for the map tile server (the public one is not reachable from this machine). JDK only.
// Start: java stubs/standin/TileServer.java 8099   then map_tile_url = http://127.0.0.1:8099/{z}/{x}/{y}.png
// Draws each /{z}/{x}/{y}.png as a 256x256 PNG with its z/x/y on it, a colour by position, Cache-Control and an ETag;
// a matching If-None-Match gets 304, any other path 404.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class TileServer {
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Matcher tile = TILE.matcher(exchange.getRequestURI().getPath());
            if (!tile.matches()) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
            int z = Integer.parseInt(tile.group(1)), x = Integer.parseInt(tile.group(2)), y = Integer.parseInt(tile.group(3));
            String etag = "\"" + z + "-" + x + "-" + y + "\"";
            exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) { exchange.sendResponseHeaders(304, -1); exchange.close(); return; }
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((x * 0.13f + y * 0.07f) % 1f, 0.25f, 0.95f)); g.fillRect(0, 0, 256, 256);
            g.setColor(new Color(0x5a716c)); g.drawRect(0, 0, 255, 255);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22)); g.drawString(z + "/" + x + "/" + y, 16, 136); g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream(); ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size()); exchange.getResponseBody().write(png.toByteArray()); exchange.close();
        });
        server.start();
        System.out.println("Tiles on http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png");
    }
}
