/*
 * Sends a fixed XML sample to an HTTP transform endpoint and prints the response. main starts from
 * a default host:port and map name and replaces each with the first or second command-line
 * argument when given. runMap builds the URL under /osdt/map/, writes the sample as the request
 * body and reads the whole reply through getStringFromInputStream.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TransformServletExample
{
    public final static String APP_SERVER_HOST_PORT = "localhost:8080";
    public final static String EXAMPLE_INPUT = "<pp:PayPal xmlns:pp='http://www.paypal.com/xml'>" +
        "<txn_id>8RE5</txn_id>" +
        "<payment_date>Feb-09-2004</payment_date>" +
        "<first_name>Donald</first_name>" +
        "<last_name>Duck</last_name>" +
        "<address_name>Donald Duck</address_name>" +
        "<address_street>100 Disney Avenue</address_street>" +
        "</pp:PayPal>";


    /**
     * Reads the stream in 16 KB chunks until read returns -1, and closes the input even when a
     * read throws. The bytes become text in the platform's default charset.
     */
    public static final String getStringFromInputStream(InputStream inStr)
        throws IOException
    {
        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];

        int nb = 0;
        try {
            while ((nb = inStr.read(buffer)) != -1) {
                outStr.write(buffer, 0, nb);
            }
        } finally {
            inStr.close();
        }
        outStr.close();
        return new String(outStr.toByteArray());
    }

    public static void runMap(String appServerHostPort, String mapName)
        throws IOException
    {
        // The map name is appended without URL encoding, so its colon and slashes become part of
        // the path.
        URL url = new URL("http://" + appServerHostPort +
                          "/osdt/map/" + mapName);

        HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
        // Output must be enabled before getOutputStream is called, or the connection gives no
        // request body stream.
        urlCon.setDoOutput(true);
        urlCon.setRequestMethod("GET");
        OutputStream outStr = urlCon.getOutputStream();

        // Write the document to be transformed to the URL connection
        outStr.write(EXAMPLE_INPUT.getBytes("ASCII"));
        outStr.close();

        // Get the result
        InputStream inputStream = urlCon.getInputStream();
        String result = getStringFromInputStream(inputStream);

        System.out.println(result);
    }

    public static void main(String[] args)
        throws IOException
    {
        String appServer = APP_SERVER_HOST_PORT;
        String mapName = "Examples:/PayPal/POPayPal_PO2";

        if (args.length > 0) {
            appServer = args[0];
        }

        if (args.length > 1) {
            mapName = args[1];
        }

        System.out.println("Connecting to server: " + appServer + "; running map: " + mapName);
        runMap(appServer, mapName);
    }

}
