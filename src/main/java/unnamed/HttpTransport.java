/*
 * Performs blocking HTTP GET and POST requests through the MIDP connection framework and buffers
 * each response body fully into an HttpResult. Both methods read the body in 1024-byte chunks
 * through a StreamReader. Each retries the whole request once when the exception message contains
 * "bad dns address", and otherwise marks the result as HttpResult.ERROR. The POST path shares the
 * inherited headers table with callers: its entries are sent as request properties, then the table
 * is cleared and refilled with the response headers. After a POST the table therefore holds the
 * response headers, and a following POST sends those unless the caller changes them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpTransport extends HttpBase
{
    private int status;
    
    /**
     * Returns a result whose body holds the whole response; on failure result is set to ERROR and
     * this method leaves body unset.
     */
    public final HttpResult httpGet(String url)
    {
        HttpResult res = new HttpResult();
        HttpConnection hc = null;
        InputStream is = null;
        StreamReader reader;
        try
        {
            // Concatenating "" turns a null url into the string "null" rather than passing null to
            // Connector.open.
            hc = (HttpConnection) Connector.open(url + "");

            is = hc.openInputStream();
            reader = new StreamReader(is);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            byte[] b = new byte[1024];
            int read;
            // The loop stops on the first read that returns 0 or less, so both -1 and a
            // zero-length read end the body.
            while((read = reader.read(b, 0, b.length)) > 0)
                dos.write(b, 0, read);
            res.body = bos.toByteArray();
            dos = null;
            bos = null;
            return res;
        }
        catch(Exception e)
        {
            // Retry once when the DNS lookup failed
            if(e.getMessage() != null && e.getMessage().toLowerCase().indexOf("bad dns address") >= 0)
            {
                // The failed connection is closed before a new one is opened; a second failure
                // ends with ERROR and no further retry.
                try
                {
                    if(hc != null)
                        hc.close();
                    hc = (HttpConnection) Connector.open(url + "");

                    is = hc.openInputStream();
                    reader = new StreamReader(is);
                    
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    
                    byte[] b = new byte[1024];
                    int read;
                    while((read = reader.read(b, 0, b.length)) > 0)
                        dos.write(b, 0, read);
                    res.body = bos.toByteArray();
                    dos = null;
                    bos = null;
                    return res;
                }
                catch(Exception e2)
                {
                    res.result = HttpResult.ERROR;
                    System.out.println(e2.toString());
                    return res;
                }
            }
            // Any other exception, or one with a null message, skips the retry.
            res.result = HttpResult.ERROR;
            e.printStackTrace();
            System.out.println(e.toString());
        }
        finally
        {
            // Runs after every return above, including the retry path, so whichever stream and
            // connection the variables last hold are closed.
            try
            {
                if(is != null)
                    is.close();
                if(hc != null)
                    hc.close();
            }
            catch(Exception e)
            {
                 System.out.println(e.toString());
            }
        }
        // Reached only when the first attempt failed without a retry, so res carries ERROR.
        return res;
    }

    /**
     * Sends data as the request body, using every entry of headers as a request property, and
     * returns the buffered response body.
     */
    public final HttpResult httpPost(String url, String data)
    {
        HttpResult res = new HttpResult();
        HttpConnection hc = null;
        InputStream is = null;
        OutputStream os = null;
        StreamReader reader;
        try
        {
            // Connect to server
            hc = (HttpConnection) Connector.open(url + "");
            // Set 'POST' method
            hc.setRequestMethod(HttpConnection.POST);
            // Write request headers (optional)
            Enumeration headerKeys = headers.keys();
            while(headerKeys.hasMoreElements())
            {
                String key = (String) headerKeys.nextElement();
                // Values are cast to String, so a non-String value in headers throws
                // ClassCastException, which ends as an ERROR result.
                hc.setRequestProperty(key, (String) headers.get(key));
            }
            // Write data
            byte[] bodyData = data.getBytes();  // POST parameters
            // The body bytes come from the platform default encoding; a null data fails just
            // before with NullPointerException, reported as ERROR.
            os = hc.openOutputStream();
            os.write(bodyData);
            os.flush();
            // Execute HTTP POST, receive first bytes
            is = hc.openInputStream();
            // Clearing happens only after openInputStream succeeds, so a failure before that point
            // leaves the request headers in place for the retry to resend.
            headers.clear();
            // Read headers (optional)
            int i = 0;
            String k;
            // Keys are probed by index until one is null, but indexes 0 to 2 are always probed.
            // Example: keys at 0 and 1, none at 2 and 3 → index 2 is tried because 2 < 3, and the
            // loop stops at 3.
            while((k = hc.getHeaderFieldKey(i)) != null || i < 3)
            {
                if(k != null)
                    headers.put(k, hc.getHeaderField(k));
                i++;
            }
            
            // Read body
            reader = new StreamReader(is);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            byte[] b = new byte[1024];
            int read = 0;
            while( (read = reader.read(b, 0, b.length)) > 0 )
                dos.write(b, 0, read);
            res.body = bos.toByteArray();
            dos = null;
            bos = null;
            return res;
        }
        catch(Exception e)
        {
            // Retry once when the DNS lookup failed
            if(e.getMessage() != null && e.getMessage().toLowerCase().indexOf("bad dns address") >= 0)
            {
                // The retry closes the output stream and connection of the failed attempt and
                // repeats every step, sending the headers again.
                try
                {
                    if(os != null)
                        os.close();
                    if(hc != null)
                        hc.close();
                    // Connect to server
                    hc = (HttpConnection) Connector.open(url + "");
                    // Set 'POST' method
                    hc.setRequestMethod(HttpConnection.POST);
                    // Write request headers (optional)
                    Enumeration headerKeys = headers.keys();
                    while(headerKeys.hasMoreElements())
                    {
                        String key = (String) headerKeys.nextElement();
                        hc.setRequestProperty(key, (String) headers.get(key));
                    }
                    // Write data
                    byte[] bodyData = data.getBytes();  // POST parameters
                    os = hc.openOutputStream();
                    os.write(bodyData);
                    os.flush();
                    // Execute HTTP POST, receive first bytes
                    is = hc.openInputStream();
                    headers.clear();
                    // Read headers (optional)
                    int i = 0;
                    String k;
                    while((k = hc.getHeaderFieldKey(i)) != null || i < 3)
                    {
                        if(k != null)
                            headers.put(k, hc.getHeaderField(k));
                        i++;
                    }
                    // Read body
                    reader = new StreamReader(is);
                    
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    
                    byte[] b = new byte[1024];
                    int read = 0;
                    while( (read = reader.read(b, 0, b.length)) > 0 )
                        dos.write(b, 0, read);
                    res.body = bos.toByteArray();
                    dos = null;
                    bos = null;
                    return res;
                }
                catch(Exception e2)
                {
                    res.result = HttpResult.ERROR;
                    System.out.println ("Error in POST:" + e); 
                    return res;
                }
            }
            res.result = HttpResult.ERROR;
            System.out.println ("Error in POST:" + e); 
        }
        finally
        {
            // Closes in the reverse of opening order; an exception from one close skips the closes
            // after it.
            try
            {
                if(is != null)
                    is.close();
                if(os != null)
                    os.close();
                if(hc != null)
                    hc.close();
            }
            catch(Exception e)
            {
                System.out.println(e.toString());
            }
        }
        // Reached only after a failure that was not retried.
        return res;
    }
}
