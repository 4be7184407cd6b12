/*
 * Reads a classpath text resource line by line as UTF-8, either into a map of upper-cased
 * comma-separated key/value pairs or into a list of raw lines. Both methods stop with an
 * ErrorException once ParameterValues.HighTHRESHOLD lines have been read, turn read failures into
 * ErrorException naming the resource, and close the reader in finally whether or not loading
 * succeeds.
 */
package org.drareza.curl.module.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.drareza.curl.module.api.exception.ErrorException;

public class ResourceFileHelper
{
    /**
     * Each line becomes one entry: the first comma field is the key and the second is the value,
     * both upper-cased and then trimmed, and any further fields are ignored. For example, " é , e
     * ,x" gives key "É" and value "E". A later line with the same key overwrites the earlier one.
     * Any exception from the loop, including the threshold ErrorException, lands in the last catch
     * and is wrapped in a new ErrorException.
     */
    public static HashMap<String, String> getMapFileValues(@SuppressWarnings("rawtypes") Class c, String resourceFilename) throws ErrorException
    {
        HashMap<String, String> map = new HashMap<String, String>();
        BufferedReader reader = null;
        try
        {
            // The resource is looked up relative to the given class, so a name starting with "/"
            // is resolved from the classpath root.
            reader = new BufferedReader(new InputStreamReader(c.getResourceAsStream(resourceFilename), StandardCharsets.UTF_8));
            String line;
            int i=0;
            while ((line = reader.readLine()) != null)
            {
                // String.split drops trailing empty fields, so "A," and "A" both give one field
                // and map "A" to "". An empty line gives one empty field and maps "" to "".
                String[] values = line.split(",");
                if (values.length>1)
                    map.put(values[0].toUpperCase().trim(), values[1].toUpperCase().trim());
                else if (values.length == 1)
                    map.put(values[0].toUpperCase().trim(), "");
                i+=1;
                // Reaching ParameterValues.HighTHRESHOLD lines aborts the whole load rather than
                // returning a partial map.
                if (i>=ParameterValues.HighTHRESHOLD)
                    throw new ErrorException("The loop hits the threshold of iteration");
            }
        }
        catch (MalformedURLException e)
        {
            throw new ErrorException(String.format("Error loading resource file %1$s", resourceFilename), e);
        }
        catch (IOException e)
        {
            throw new ErrorException(String.format("Error loading resource file %1$s", resourceFilename), e);
        }
        catch (Exception e)
        {
            throw new ErrorException(String.format("Error in loading HashMap files", resourceFilename), e);
        }
        finally
        {
            if (reader != null)
            {
                // A failure while closing is discarded so that it neither replaces the returned
                // map nor hides an exception already being thrown.
                try { reader.close(); } catch(IOException e) { }
            }
        }
        return map;
    }

    /**
     * Lines are kept exactly as read, in file order, with no splitting, trimming or case change,
     * and empty lines included.
     */
    public static ArrayList<String> getArrayFileValues(@SuppressWarnings("rawtypes") Class c, String resourceFilename) throws ErrorException
    {
        ArrayList<String> list = new ArrayList<String>();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(c.getResourceAsStream(resourceFilename), StandardCharsets.UTF_8));
            String line;
            int i=0;
            while ((line = reader.readLine()) != null)
            {
                list.add(line);
                i+=1;
                // This method has no general catch, so the threshold ErrorException reaches the
                // caller as thrown here rather than wrapped.
                if (i>=ParameterValues.HighTHRESHOLD)
                    throw new ErrorException("The loop hits the threshold of iteration");
            }
        }
        catch (MalformedURLException e)
        {
            throw new ErrorException(String.format("Error loading resource file %1$s", resourceFilename), e);
        }
        catch (IOException e)
        {
            throw new ErrorException(String.format("Error loading resource file %1$s", resourceFilename), e);
        }
        finally
        {
            if (reader != null)
            {
                try { reader.close(); } catch(IOException e) { }
            }
        }
        return list;
    }


}
