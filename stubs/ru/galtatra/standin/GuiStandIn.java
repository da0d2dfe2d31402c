// Stand-in for the cashier GUI (a host program): answers the service's cashier requests.
package ru.galtatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.galtatra.util.Utils;

/**
 * A plain stand-in for the cashier GUI, for trying and testing the service's cashier requests: a
 * TCP server that reads one CashierRequest XML per connection
 * (&lt;request&gt;&lt;timeout/&gt;&lt;type/&gt;&lt;data/&gt;&lt;adata/&gt;&lt;/request&gt;), answers
 * &lt;response&gt;&lt;type/&gt;&lt;data/&gt;&lt;adata/&gt;&lt;/response&gt; and closes the connection.
 * type repeats the request's; data is the code of the answer it was started with (OK 1, Yes 2,
 * Cancel 4, No 8, Timeout 16, Escape 32, Error 64, or a number as given); adata, when given, is sent
 * as XML text. The requests are put in requests.
 * Command line: GuiStandIn PORT ANSWER [ADATA]. Tests: new GuiStandIn(0, "Yes", null), start()
 * (returns the port), getPort(), stop().
 */
public class GuiStandIn extends StandInServer {
    private static final String[] ANSWERS = {"OK", "Yes", "Cancel", "No", "Timeout", "Escape", "Error"};

    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final String code;
    private final String adata;

    public GuiStandIn(int port, String answer, String adata) {
        super(port);
        int i = Arrays.asList(ANSWERS).indexOf(answer);
        code = i < 0 ? answer : String.valueOf(1 << i);
        this.adata = adata;
    }

    public static void main(String[] args) throws Exception {
        runForever(new GuiStandIn(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null));
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        socket.setSoTimeout(30000);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        String request = "";
        for (int n; !request.contains("</request>") && (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
            request = new String(data.toByteArray(), Utils.defaultCharset());
        }
        requests.add(request);
        log("request " + request);
        Matcher type = Pattern.compile("<type>(.*?)</type>").matcher(request);
        String response = "<?xml version=\"1.0\" encoding=\"" + Utils.defaultCharset().name() + "\"?><response>"
                + (type.find() ? "<type>" + type.group(1) + "</type>" : "") + "<data>" + code + "</data>"
                + (adata == null ? "" : "<adata>" + adata + "</adata>") + "</response>";
        log("response " + response);
        socket.getOutputStream().write(response.getBytes(Utils.defaultCharset()));
    }
}
