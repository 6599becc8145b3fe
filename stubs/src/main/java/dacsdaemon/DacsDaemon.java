// Stand-in for the entitlement daemon, an outside sign-in and permission service that cannot be
// had: only what the project's entitlement client library sends is answered, from a small
// profile file. It listens on 127.0.0.1 only.
package dacsdaemon;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

/**
 * Profile file lines ('#' starts a comment):
 * <pre>
 * service NAME ID
 * user NAME SERVICE PE [PE ...]
 * </pre>
 * A user may use the services named on its user lines, with those PEs. Messages answered:
 * CLI_START (answered with DICT_INFO_UPD: checksum and service table), USR_LOGIN (answered with
 * USR_LOGIN_PASS carrying the user's PEs, or USR_LOGIN_FAIL for an unknown user); USR_LOGOUT is
 * read and dropped. Run: java -Ddacs.daemon=127.0.0.1:PORT dacsdaemon.DacsDaemon PROFILE
 */
public class DacsDaemon
{
    static final int CLI_START = 0x33;
    static final int USR_LOGIN = 0x36;
    static final int USR_LOGIN_PASS = 0x37;
    static final int USR_LOGIN_FAIL = 0x38;
    static final int DICT_INFO_UPD = 0x3F;
    static final int VIE_USR_NAME = 5;
    static final int VIE_USR_INFO_BUF = 10;
    static final int VIE_LOGIN_FAIL_MSG = 11;
    static final int VIE_DICT_DATA = 14;
    static final int VIE_VENDSERV_NAME = 47;

    private final Map<String, Integer> _services = new LinkedHashMap<String, Integer>();
    private final Map<String, Map<Integer, List<Long>>> _users = new LinkedHashMap<String, Map<Integer, List<Long>>>();
    private final ServerSocket _server;

    /**
     * Reads the profile and binds 127.0.0.1:port; port 0 takes a free port (see getPort).
     */
    public DacsDaemon(int port, String profilePath) throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(profilePath));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                int comment = line.indexOf('#');
                StringTokenizer tokens = new StringTokenizer(comment == -1 ? line : line.substring(0, comment));
                if (!tokens.hasMoreTokens())
                    continue;
                String kind = tokens.nextToken();
                if (kind.equals("service"))
                {
                    String name = tokens.nextToken();
                    _services.put(name, Integer.valueOf(tokens.nextToken()));
                }
                else if (kind.equals("user"))
                {
                    String name = tokens.nextToken();
                    Integer serviceId = _services.get(tokens.nextToken());
                    if (serviceId == null)
                        throw new IOException("user line names an unknown service: " + line);
                    List<Long> pes = new ArrayList<Long>();
                    while (tokens.hasMoreTokens())
                        pes.add(Long.valueOf(tokens.nextToken()));
                    _users.computeIfAbsent(name, k -> new LinkedHashMap<Integer, List<Long>>()).put(serviceId, pes);
                }
            }
        }
        finally
        {
            reader.close();
        }
        _server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort()
    {
        return _server.getLocalPort();
    }

    /**
     * Accepts clients on a daemon thread, one thread per client.
     */
    public void start()
    {
        Thread acceptor = new Thread(() -> {
            while (!_server.isClosed())
            {
                try
                {
                    Socket client = _server.accept();
                    Thread worker = new Thread(() -> serve(client), "dacsdaemon-client");
                    worker.setDaemon(true);
                    worker.start();
                }
                catch (IOException ex)
                {
                    return;
                }
            }
        }, "dacsdaemon-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws IOException
    {
        _server.close();
    }

    private void serve(Socket client)
    {
        try (Socket socket = client)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // handshake: 4 bytes in; 12 bytes out with byte 3 = 12, ACK (2) at 4-5 and the maximum
            // message size at 10-11
            in.readInt();
            out.write(new byte[] {0, 0, 0, 12, 0, 2, 0, 0, 0, 0, (byte)0xFF, (byte)0xFF});
            out.flush();
            while (true)
            {
                // frame: 4-byte total length, 2 flag bytes, 2 class bytes, payload, 03 05
                int total = in.readInt();
                byte[] rest = new byte[total - 4];
                in.readFully(rest);
                byte[] payload = new byte[total - 10];
                System.arraycopy(rest, 4, payload, 0, payload.length);
                int msgType = payload[7] & 0xFF;
                int requestId = ((payload[10] & 0xFF) << 8) | (payload[11] & 0xFF);
                if (msgType == CLI_START)
                {
                    out.write(frame(DICT_INFO_UPD, 0, serviceTable()));
                }
                else if (msgType == USR_LOGIN)
                {
                    String user = vieString(payload, VIE_USR_NAME);
                    Map<Integer, List<Long>> profile = _users.get(user);
                    if (profile == null)
                        out.write(frame(USR_LOGIN_FAIL, requestId, vie(VIE_LOGIN_FAIL_MSG, ("Unknown user " + user).getBytes(StandardCharsets.ISO_8859_1))));
                    else
                        out.write(frame(USR_LOGIN_PASS, requestId, vie(VIE_USR_INFO_BUF, profileBytes(profile))));
                }
                out.flush();
            }
        }
        catch (IOException ex)
        {
            // client gone
        }
    }

    private byte[] serviceTable()
    {
        StringBuilder all = new StringBuilder();
        List<byte[]> vies = new ArrayList<byte[]>();
        for (Map.Entry<String, Integer> service : _services.entrySet())
        {
            byte[] name = service.getKey().getBytes(StandardCharsets.ISO_8859_1);
            byte[] data = new byte[2 + name.length];
            data[0] = (byte)(service.getValue() >> 8);
            data[1] = (byte)(int)service.getValue();
            System.arraycopy(name, 0, data, 2, name.length);
            vies.add(vie(VIE_VENDSERV_NAME, data));
            all.append(service.getKey()).append('=').append(service.getValue()).append(' ');
        }
        CRC32 crc = new CRC32();
        crc.update(all.toString().getBytes(StandardCharsets.ISO_8859_1));
        int checksum = (int)(crc.getValue() & 0xFFFF);
        if (checksum == 0)
            checksum = 1;
        vies.add(0, vie(VIE_DICT_DATA, new byte[] {(byte)(checksum >> 8), (byte)checksum}));
        return concat(vies);
    }

    private static byte[] profileBytes(Map<Integer, List<Long>> profile)
    {
        List<byte[]> parts = new ArrayList<byte[]>();
        for (Map.Entry<Integer, List<Long>> service : profile.entrySet())
        {
            List<Long> pes = service.getValue();
            byte[] part = new byte[4 + 4 * pes.size()];
            part[0] = (byte)(service.getKey() >> 8);
            part[1] = (byte)(int)service.getKey();
            part[2] = (byte)(pes.size() >> 8);
            part[3] = (byte)pes.size();
            for (int i = 0; i < pes.size(); i++)
            {
                long pe = pes.get(i);
                for (int b = 0; b < 4; b++)
                    part[4 + 4 * i + b] = (byte)(pe >> (24 - 8 * b));
            }
            parts.add(part);
        }
        return concat(parts);
    }

    private static String vieString(byte[] payload, int wanted)
    {
        int end = Math.min(payload.length, ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
        for (int pos = 12; pos + 3 <= end; )
        {
            int length = ((payload[pos + 1] & 0xFF) << 8) | (payload[pos + 2] & 0xFF);
            if ((payload[pos] & 0xFF) == wanted)
                return new String(payload, pos + 3, length, StandardCharsets.ISO_8859_1);
            pos += 3 + length;
        }
        return "";
    }

    private static byte[] vie(int type, byte[] data)
    {
        byte[] vie = new byte[3 + data.length];
        vie[0] = (byte)type;
        vie[1] = (byte)(data.length >> 8);
        vie[2] = (byte)data.length;
        System.arraycopy(data, 0, vie, 3, data.length);
        return vie;
    }

    private static byte[] frame(int msgType, int requestId, byte[] vies)
    {
        int payloadLength = 12 + vies.length;
        byte[] frame = new byte[payloadLength + 10];
        int total = frame.length;
        frame[0] = (byte)(total >> 24);
        frame[1] = (byte)(total >> 16);
        frame[2] = (byte)(total >> 8);
        frame[3] = (byte)total;
        frame[5] = 0x04;
        // payload header: length, header length, channel, flags, protocol type and version
        // (library to mux, DACS 1), message type, child channel, background flag, request id
        frame[8] = (byte)(payloadLength >> 8);
        frame[9] = (byte)payloadLength;
        frame[10] = 12;
        frame[13] = 4;
        frame[14] = 4;
        frame[15] = (byte)msgType;
        frame[18] = (byte)(requestId >> 8);
        frame[19] = (byte)requestId;
        System.arraycopy(vies, 0, frame, 20, vies.length);
        frame[total - 2] = 0x03;
        frame[total - 1] = 0x05;
        return frame;
    }

    private static byte[] concat(List<byte[]> parts)
    {
        int length = 0;
        for (byte[] part : parts)
            length += part.length;
        byte[] all = new byte[length];
        int pos = 0;
        for (byte[] part : parts)
        {
            System.arraycopy(part, 0, all, pos, part.length);
            pos += part.length;
        }
        return all;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: java -Ddacs.daemon=127.0.0.1:PORT dacsdaemon.DacsDaemon PROFILE");
            System.exit(1);
        }
        String setting = System.getProperty("dacs.daemon", "127.0.0.1:8211");
        int port = Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1));
        DacsDaemon daemon = new DacsDaemon(port, args[0]);
        daemon.start();
        System.out.println("entitlement daemon stand-in listening on 127.0.0.1:" + daemon.getPort());
        Thread.currentThread().join();
    }
}
