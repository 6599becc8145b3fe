package com.selnono.rfa.dacs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Looks a service up in the services file, as getservbyname does: a line
 * "name port/protocol [aliases...]" matches on the name or an alias and the protocol.
 */
class GetServiceByName
{
    private static final String SERVICES_FILE = "/etc/services";

    /**
     * Returns the port, or -1 when the file cannot be read or holds no matching line.
     */
    public int getServiceByName(String serviceName, String protocol)
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(SERVICES_FILE));
            String line;
            while ((line = reader.readLine()) != null)
            {
                int comment = line.indexOf('#');
                if (comment != -1)
                    line = line.substring(0, comment);
                StringTokenizer tokens = new StringTokenizer(line);
                if (tokens.countTokens() < 2)
                    continue;
                String name = tokens.nextToken();
                String portProto = tokens.nextToken();
                int slash = portProto.indexOf('/');
                if (slash == -1 || !portProto.substring(slash + 1).equals(protocol))
                    continue;
                boolean found = name.equals(serviceName);
                while (!found && tokens.hasMoreTokens())
                    found = tokens.nextToken().equals(serviceName);
                if (found)
                {
                    try
                    {
                        return Integer.parseInt(portProto.substring(0, slash));
                    }
                    catch (NumberFormatException ex)
                    {
                        return -1;
                    }
                }
            }
        }
        catch (IOException ex)
        {
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        return -1;
    }
}
