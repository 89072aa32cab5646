/*
 * Builds a watch preferences XML document in memory with the DOM API and serialises it to an
 * indented string. The root preferences element, version 1, holds the watch name, an optional
 * ConfigURL, SendAnonymousData fixed to 1, and an exporters/online block. That block carries the
 * MySports export entry followed by the auth token and token secret. Parser and transformer
 * configuration failures are rethrown as RuntimeException, so callers handle no checked exception.
 */
package com.obsatro.mysports.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlCreatorUtil {
    private static final String TAG = "XmlCreatorUtil";

    public static String createWatchPrefXML(String watchName, String configURL,
            String mySportsAuthToken, String mySportsTokenSecret, String watchSerial) {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;

        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }

        Document doc = docBuilder.newDocument();
        // Children are appended in this order, so the written order is fixed: watchName,
        // ConfigURL, SendAnonymousData, exporters.
        Element elPrefs = doc.createElement("preferences");
        elPrefs.setAttribute("version", "1");
        doc.appendChild(elPrefs);

        Element elWatchName = doc.createElement("watchName");
        // appendChild returns the appended node, so the text is set on the new element itself.
        elPrefs.appendChild(elWatchName).setTextContent(watchName);

        // A null ConfigURL omits the element entirely rather than writing it empty.
        if (configURL != null) {
            Element elConfigURL = doc.createElement("ConfigURL");
            elPrefs.appendChild(elConfigURL).setTextContent(configURL);
        }

        // reporting enabled
        Element elSendAnonymousData = doc.createElement("SendAnonymousData");
        elPrefs.appendChild(elSendAnonymousData).setTextContent("1");

        // exporters:
        Element elExporters = doc.createElement("exporters");
        Element elOnline = doc.createElement("online");
        Element elExport = doc.createElement("export");
        elExport.setAttribute("id", "MySports");
        elExport.setAttribute("autoOpen", "1");

        elOnline.appendChild(elExport);
        // add my sports
        Element elMySportsAuthToken = doc.createElement("MySportsAuthToken");
        Element elMySportsTokenSecret = doc.createElement("MySportsTokenSecret");

        elMySportsAuthToken.setTextContent(mySportsAuthToken);
        elMySportsTokenSecret.setTextContent(mySportsTokenSecret);

        elOnline.appendChild(elMySportsAuthToken);
        elOnline.appendChild(elMySportsTokenSecret);

        elExporters.appendChild(elOnline);
        elPrefs.appendChild(elExporters);

        // Export XML as String
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // INDENT only adds line breaks and indentation; the default output still begins with
            // an XML declaration.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            String output = writer.getBuffer().toString();
            return output;
        } catch (TransformerException ex) {
            throw new RuntimeException(ex);
        }
    }

}
