/*
 * Parses a request document into the inherited saParam, clearing any earlier values first, through
 * XMLCommon.XMLToSA with the flag set to true.
 */
package ru.galtatra.xml;

import java.io.InputStream;

import ru.galtatra.protocol.sa.SAParam;

public class Request extends XMLCommon {
    // имя основного тэга
    private static final String ROOT_NODE_NAME = "request";

    public Request() {
        super(ROOT_NODE_NAME);
    }

    public SAParam getSAParam(InputStream inputStream) throws Exception {
        saParam.clear();
        XMLToSA(inputStream, true);
        return saParam;
    }
}
