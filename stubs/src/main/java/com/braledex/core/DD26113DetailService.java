// Stand-in for the core system's DD26113 SMS detail service: looks the file up in dd26113-files.txt
// (a first line naming the columns, then one line a file, '|' between fields). Served by the stand-in host.
package com.braledex.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAAbstract;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;

public class DD26113DetailService extends ServerEPJAVAAbstract {

    private final HashMap<String, String[]> files = new HashMap<String, String[]>();
    private String[] columns;

    @Override
    public void initialize() throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                DD26113DetailService.class.getResourceAsStream("/dd26113-files.txt"), StandardCharsets.UTF_8))) {
            columns = in.readLine().split("\\|", -1);
            for (String line; (line = in.readLine()) != null; ) {
                final String[] row = line.split("\\|", -1);
                files.put(row[0], row);
            }
        }
    }

    @Override
    public ServerEPJAVAResponse execute(final ServerEPJAVARequest cr) throws Exception {
        final HashMap<String, String> answer = new HashMap<String, String>();
        final String file = cr.getMappedData().get("message/body/" + columns[0]);
        final String[] row = files.get(file);
        if (row == null) {
            answer.put("message/header/I13MSTA", ".DPC0404");
            answer.put("message/header/HDRCD1", "DD0404");
            answer.put("message/header/HDRRE1", "No SMS details for file " + file);
        } else {
            answer.put("message/header/I13MSTA", "/AA");
            for (int i = 1; i < columns.length; i++) {
                answer.put("message/body/subBody/" + columns[i], row[i]);
            }
        }
        return new ServerEPJAVAResponse(answer, false);
    }

    @Override
    public void shutdown() throws Exception {
    }
}
