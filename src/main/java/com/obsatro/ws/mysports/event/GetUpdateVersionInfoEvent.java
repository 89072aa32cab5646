/*
 * Parses an XML response body into a firmware version string and a list of file locations as soon
 * as the response is set. A set of booleans records which tags are currently open, so the text
 * event decides which value it feeds. Major, Minor and Build numbers count only inside both
 * FirmwareVersion and latestVersion. URL values count only inside FirmwareVersion but outside
 * latestVersion, and each is resolved against the request's folder. Any parse failure leaves no
 * version and an empty file list.
 */
package com.obsatro.ws.mysports.event;

import android.util.Xml;

import com.squareup.okhttp.Response;
import com.obsatro.http.HttpResponseEvent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class GetUpdateVersionInfoEvent extends HttpResponseEvent {

    /**
     * Tag names are matched exactly and case-sensitively, so these strings must agree with the
     * element names the server sends.
     */
    public static final String LATEST_VERSION = "latestVersion";
    public static final String FIRMWARE_VERSION = "FirmwareVersion";
    public static final String MAJOR = "Major";
    public static final String MINOR = "Minor";
    public static final String BUILD = "Build";
    public static final String URL = "URL";
    public static final String DOT = ".";

    private String mVersion;
    /**
     * Stays empty and mVersion stays null when setResponse receives a null response, because
     * parsing is skipped entirely.
     */
    private List<String> mFiles = new ArrayList<>(1);

    @Override
    public void setResponse(Response response) {
        super.setResponse(response);

        if (response != null) {
            XmlPullParser xpp = Xml.newPullParser();
            int eventType;
            // Flags are plain booleans, not depth counters, so a tag is treated as open from its
            // start tag until the first end tag with the same name.
            boolean firmwareVersion = false;
            boolean latestVersion = false;
            boolean major = false;
            boolean minor = false;
            boolean build = false;
            boolean url = false;
            String text;
            // These default to 0, so a document without a Major, Minor or Build element still
            // yields a version such as "0.0.0".
            int majorVersion = 0;
            int minorVersion = 0;
            int buildVersion = 0;
            try {
                xpp.setInput(new StringReader(getBodyString()));
                // The loop walks every pull-parser event up to END_DOCUMENT, setting a flag on
                // each start tag, reading text while flags are set, and clearing the flag on the
                // matching end tag.
                for (eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            final String tag = xpp.getName();
                            System.out.println("Start tag " + tag);
                            switch (tag) {
                                case FIRMWARE_VERSION:
                                    firmwareVersion = true;
                                    break;
                                case LATEST_VERSION:
                                    latestVersion = true;
                                    break;
                                case MAJOR:
                                    major = true;
                                    break;
                                case MINOR:
                                    minor = true;
                                    break;
                                case BUILD:
                                    build = true;
                                    break;
                                case URL:
                                    url = true;
                                    break;
                            }
                            break;
                        }
                        case XmlPullParser.TEXT: {
                            text = xpp.getText();
                            System.out.println("Text " + text);
                            // Integer.parseInt throws on any non-numeric text, including
                            // whitespace, and that exception drops the whole result in the catch
                            // block below.
                            if (firmwareVersion && latestVersion && major) {
                                majorVersion = Integer.parseInt(text);
                            }
                            if (firmwareVersion && latestVersion && minor) {
                                minorVersion = Integer.parseInt(text);
                            }
                            if (firmwareVersion && latestVersion && build) {
                                buildVersion = Integer.parseInt(text);
                            }
                            // The file name is joined to the request URL up to and including its
                            // last slash; for a request path ending in /fw/list.xml, URL text
                            // part.bin becomes the same folder followed by part.bin.
                            if (firmwareVersion && !latestVersion && url) {
                                final java.net.URL requestUrl = response.request().url();
                                final String urlString = requestUrl.toString();
                                final String folder = urlString.substring(0, urlString.lastIndexOf('/') + 1);
                                final String fileName = folder + text;
                                mFiles.add(fileName);
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            final String tag = xpp.getName();
                            System.out.println("End tag " + tag);
                            switch (tag) {
                                case FIRMWARE_VERSION:
                                    firmwareVersion = false;
                                    break;
                                case LATEST_VERSION:
                                    latestVersion = false;
                                    break;
                                case MAJOR:
                                    major = false;
                                    break;
                                case MINOR:
                                    minor = false;
                                    break;
                                case BUILD:
                                    build = false;
                                    break;
                                case URL:
                                    url = false;
                                    break;
                            }
                            break;
                        }
                    }
                }
                // Joins the three numbers with dots; for example Major 2, Minor 5 and Build 13
                // give "2.5.13".
                mVersion = new StringBuilder()
                        .append(majorVersion)
                        .append(DOT)
                        .append(minorVersion)
                        .append(DOT)
                        .append(buildVersion)
                        .toString();

            } catch (Exception e) {
                // Any exception, whether from the parser or a number conversion, clears both
                // results so callers never see a half-parsed version or file list.
                mVersion = null;
                mFiles.clear();
            }
        }
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns the field itself, so a change the caller makes to the list also changes this event's
     * list.
     */
    public List<String> getFiles() {
        return mFiles;
    }
}
