/*
 * Reads a route XML document into Route objects appended to a caller's collection. Every route
 * element below the root element is taken, at any depth, and its verb, path, class and method
 * attributes build one Route. XML configuration and syntax errors become IOException, while a
 * missing attribute or unknown verb throws IllegalArgumentException; routes built before the
 * failing element stay in the collection.
 */
package org.xx.armory.rpc.routing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.RpcVerb;

/**
 * 解析XML格式的路由文件：
 * <pre>
 * &lt;routes&gt;
 *     &lt;route verb="GET" path="/hello" class="org.xx.armory.example.HelloService" method="hello"/&gt;
 * &lt;/routes&gt;
 * </pre>
 */
public final class XmlRouteFileParser {

    public void parse(InputStream stream, Collection<Route> routes) throws IOException {
        Validators.notNull(stream, "stream");
        Validators.notNull(routes, "routes");

        NodeList nodes;
        try {
            nodes = DocumentBuilderFactory.newInstance()
                                          .newDocumentBuilder()
                                          .parse(stream)
                                          .getDocumentElement()
                                          .getElementsByTagName("route");
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException("cannot parse route file", ex);
        }

        for (int i = 0; i < nodes.getLength(); ++i) {
            Element element = (Element) nodes.item(i);
            // getAttribute returns an empty string, not null, for an absent attribute, so notBlank
            // catches a missing verb; Route's constructor does the same for the other three.
            String verb = Validators.notBlank(element.getAttribute("verb"), "verb");

            // Trimming and upper-casing in the root locale turn " post " into POST; a name outside
            // RpcVerb makes valueOf throw.
            routes.add(new Route(RpcVerb.valueOf(verb.trim().toUpperCase(Locale.ROOT)),
                                 element.getAttribute("path"),
                                 element.getAttribute("class"),
                                 element.getAttribute("method")));
        }
    }

}
