/*
 * Downloads a configuration XML document with one GET and turns it into an AbsOTAConfiguration
 * through a subclass's SAX handler. The subclass supplies the address and a new handler for each
 * load. The handler base tracks the path of open elements and the current text; the subclass reads
 * them in its hooks and builds the result it returns after the parse.
 */
package com.telvovia.voipclient.common.config;

import com.telvovia.voipclient.common.http.HttpClient;
import com.telvovia.voipclient.common.http.HttpClientRequest;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches the configuration XML from getConfigurationUrl() and parses it with the subclass's SAX
 * handler.
 */
public abstract class AbsOTAConfigurationFactory {

    protected abstract String getConfigurationUrl();

    /**
     * Called once per load, so each parse starts from a fresh handler.
     */
    protected abstract AbsXmlHandler createXmlHandler();

    /**
     * Blocks until the configuration is downloaded and parsed. Any IO or parse failure throws.
     */
    public AbsOTAConfiguration loadConfiguration() throws Exception {
        final HttpClientRequest.Builder builder = new HttpClientRequest.Builder();
        builder.setMethod("GET");
        builder.setUrl(getConfigurationUrl());
        return new HttpClient<AbsOTAConfiguration>().executeRequest(builder.build(), new HttpClient.ResponseParser<AbsOTAConfiguration>() {
            @Override
            public AbsOTAConfiguration parseHttpClientResponse(final InputStream istream) throws Exception {
                final AbsXmlHandler handler = createXmlHandler();
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness fills localName, which the handler prefers when building the
                // path.
                factory.setNamespaceAware(true);
                // Turns secure processing on, and external entities and the external DTD off. If a
                // parser lacks a feature, it is left as it is and parsing still goes ahead.
                setFeatureIfSupported(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
                setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.newSAXParser().parse(new InputSource(istream), handler);
                // Read only after parse() returns; a parse error throws out of loadConfiguration()
                // instead.
                return handler.getOTAConfiguration();
            }
        });
    }

    private static void setFeatureIfSupported(final SAXParserFactory factory, final String name, final boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (final Exception e) {
            // Feature not supported by this parser implementation.
        }
    }

    /////
    // AbsXmlHandler
    /////

    /**
     * Keeps the path of open elements, joined with "/", and the text of the current element. The
     * hooks see the element on the path: doStartElement after it is pushed, doEndElement before it
     * is popped.
     */
    protected static abstract class AbsXmlHandler extends DefaultHandler {
        private final ArrayList<String> mPath = new ArrayList<>();
        private final StringBuilder mValue = new StringBuilder();

        protected AbsXmlHandler() {
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
            // localName is empty when the parser is not namespace-aware, so the qualified name is
            // used in that case.
            mPath.add((localName == null || localName.isEmpty()) ? qName : localName);
            // Text is cleared at every start and end, so for <a>x<b>y</b>z</a> the doEndElement
            // call for a sees only "z".
            mValue.setLength(0);
            doStartElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) throws SAXException {
            // Called before the pop, so getElementPath() still ends with this element.
            doEndElement(uri, localName, qName);
            mPath.remove(mPath.size() - 1);
            mValue.setLength(0);
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) {
            // A parser may split one run of text over several calls, so the chunks are appended.
            mValue.append(ch, start, length);
        }

        protected void doStartElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        }

        protected void doEndElement(final String uri, final String localName, final String qName) throws SAXException {
        }

        protected String getElementPath() {
            // Open elements config then gateway give "config/gateway".
            return String.join("/", mPath);
        }

        protected CharSequence getElementValue() {
            // Returns the live buffer, which is cleared at the next start or end; call toString()
            // to keep its text.
            return mValue;
        }

        public abstract AbsOTAConfiguration getOTAConfiguration();
    }
}
