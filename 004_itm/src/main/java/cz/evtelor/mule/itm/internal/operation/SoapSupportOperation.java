package cz.evtelor.mule.itm.internal.operation;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.exception.ProcessingException;
import cz.evtelor.mule.itm.api.http.Compression;
import cz.evtelor.mule.itm.api.http.HttpResponseAttributes;
import cz.evtelor.mule.itm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.itm.internal.parameter.WsdlParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is a container for operations, every public method in this class
 * will be taken as an extension operation.
 */
public class SoapSupportOperation implements Initialisable {

	/**
	 * Chunk size used when re-gzipping the modified XML.
	 */
	private static final int BUFFER_SIZE = 1024;
	private static final Logger LOGGER = LoggerFactory.getLogger(SoapSupportOperation.class);
	private DocumentBuilderFactory xmlDocFactory;
	private XPath xpath;
	private TransformerFactory transformerFactory;
	private static final String LOCATION_ATTR_NAME = "location";
	private static final String ADDRESS_ELEMENT_NAME = "address";

	/**
	 * Replaces WSDL location with the actual location/hostname where WSDL is called
	 * to. This method performs two steps. First step checks whether requested URI
	 * matches provided regex. If it does, then it attempts to replace "location"
	 * attribute of ADDRESS_ELEMENT in the provided XML with location passed as the
	 * parameter. If the original XML is compressed with gzip/deflate, it is
	 * decompressed, processed and subsequently compressed again. There is no
	 * special handling if response is streamed. If XML is streamed, its content is
	 * always read into memory so it can be modified and freed before it can be
	 * streamed back. If the provided data cannot be parsed as XML, the original
	 * data is returned.
	 *
	 * @param parameters
	 *            list of parameters containing URI regex, requested URI and new
	 *            address.
	 * @param attributes
	 *            HttpResponseAttributes. This is used to scan HTTP response headers
	 *            that is used to determine compression if any. Alternatively
	 *            #[attributes] can be used in MEL just to get these headers.
	 * @param content
	 *            The xml to modify
	 * @return Input stream containing processed XML and adjusted headers
	 * @throws ProcessingException
	 *             in case that there are no attributes passed or attributes are
	 *             wrong instance or incorrect URI regex pattern (javax.util
	 *             .PatternSyntaxException) was passed
	 */
	@Execution(ExecutionType.CPU_INTENSIVE)
	@Alias("replace-wsdl-location")
	@MediaType(value = "*/*", strict = false)
	@Throws(GenericErrorTypeProvider.class)
	@Streaming
	public Result<InputStream, HttpResponseAttributes> replaceWsdlLocation(
			@ParameterGroup(name = "Wsdl Parameters") final WsdlParameters parameters,
			@Alias(value = "attributes", description = "Message attributes. Defaults to #[attributes]") @Optional(defaultValue = "#[attributes]") final Object attributes,
			@Content final InputStream content, final StreamingHelper streamingHelper) {
		org.mule.extension.http.api.HttpResponseAttributes respAttrs;
		InputStream newXmlData;
		try {
			// The default #[attributes] is null when no preceding component set attributes.
			if (attributes == null) {
				throw new ProcessingException(ToolBoxModuleErrorCode.ITM_WSDL_002,
						"Missing attributes in the incoming message. Do you have http:request before?");
			}
			// Only HTTP connector response attributes carry the headers used to detect compression
			// and to build the returned attributes.
			if (attributes instanceof org.mule.extension.http.api.HttpResponseAttributes) {
				respAttrs = (org.mule.extension.http.api.HttpResponseAttributes) attributes;
			} else {
				throw new ProcessingException(ToolBoxModuleErrorCode.ITM_WSDL_003,
						"Bad response attributes. It is expected that attributes are instance of HttpResponseAttributes.");
			}

			// matches() requires the whole requested URI to match the pattern. An invalid regex is
			// wrapped as ITM_WSDL_001 below.
			Pattern pattern = Pattern.compile(parameters.getUriPattern());
			Matcher matcher = pattern.matcher(parameters.getRequestedUri());
			Result.Builder<InputStream, HttpResponseAttributes> responseBuilder = Result.builder();
			if (matcher.matches()) {
				LOGGER.debug("Matching URI pattern {} for {}", parameters.getUriPattern(), parameters.getRequestedUri());
				newXmlData = replaceXmlAttribute(ADDRESS_ELEMENT_NAME, LOCATION_ATTR_NAME, parameters.getLocation(),
						content, respAttrs);
				// Headers are copied unchanged, and Content-Encoding stays accurate because the
				// body is re-compressed with the same encoding.
				return Result.<InputStream, HttpResponseAttributes>builder().output(newXmlData)
						.attributes(new HttpResponseAttributes(respAttrs.getStatusCode(), respAttrs.getReasonPhrase(),
								respAttrs.getHeaders()))
						.build();
			}

			// When the URI does not match, the content is passed through unread.
			return responseBuilder.output(content)
					.attributes(new HttpResponseAttributes(respAttrs.getStatusCode(), respAttrs.getReasonPhrase(),
							respAttrs.getHeaders()))
					.build();

		} catch (Exception e) {
			// Every exception, including the ProcessingExceptions raised above, is rewrapped under
			// ITM_WSDL_001.
			throw new ProcessingException(ToolBoxModuleErrorCode.ITM_WSDL_001, e);
		}

	}

	/**
	 * Replace value of a given attribute
	 *
	 * @param elementName
	 *            element name (e.g. address)
	 * @param attributeName
	 *            name of attribute to match the searched value against (e.g.
	 *            location)
	 * @param attributeValue
	 *            a new value to be set
	 * @param xmlData
	 *            xml data
	 * @param respAttrs
	 *            http response attributes
	 * @return The modified XML with the replaced attribute
	 * @throws ProcessingException
	 *             in case that the XPath expression cannot be evaluated or the
	 *             modified XML cannot be transformed
	 * @throws IOException
	 *             in case that xml data is not readable
	 */
	private InputStream replaceXmlAttribute(String elementName, String attributeName, String attributeValue,
			final InputStream xmlData, final org.mule.extension.http.api.HttpResponseAttributes respAttrs)
			throws ProcessingException, IOException {

		// Compression is decided from the headers first, because the body must be decompressed
		// before it can be parsed.
		final Compression compression = getCompression(respAttrs);
		LOGGER.debug("Determined compression: {}", compression);

		Document xmlDoc = null;
		// keep a copy of the data so the original can be returned when it cannot be processed
		final byte[] xmlCopy = IOUtils.toByteArray(xmlData);
		try {
			// GZIPInputStream reads its header when constructed, so a body that is not gzip fails
			// here with an IOException and takes the "not XML" path.
			xmlDoc = xmlDocFactory.newDocumentBuilder().parse(handleDecompression(new ByteArrayInputStream(xmlCopy), compression));
		} catch (SAXException | IOException | ParserConfigurationException e) {
			LOGGER.warn(
					"Failed to parse XML document. Most likely it is not XML document at all. Ignoring this exception and returning the original data.",
					e);
			return new ByteArrayInputStream(xmlCopy); // if it cannot be parsed, it is likely not XML so just return the original data
		}

		String expr = String.format("//*//*[local-name() = '%s' and @%s]", elementName, attributeName);

		try {

			// An XPath object is not thread-safe, and concurrent calls share this one.
			NodeList nodes;
			synchronized (xpath) {
				nodes = (NodeList) xpath.evaluate(expr, xmlDoc, XPathConstants.NODESET);
			}

			if (nodes == null || nodes.getLength() == 0) {
				LOGGER.debug("Found no nodes to replace");
				return new ByteArrayInputStream(xmlCopy);
			} else {
				LOGGER.debug("Found {} nodes to replace", nodes.getLength());
			}

			// Every match is updated, not just the first. The cast holds because the expression
			// selects elements only.
			IntStream.range(0, nodes.getLength()).mapToObj(i -> (Element) nodes.item(i))
					.forEach(v -> v.setAttribute(attributeName, attributeValue));

			Transformer transformer = transformerFactory.newTransformer();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// The whole document is serialized in memory, then re-compressed with the encoding
			// detected on input.
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(bos));

			// we handle compression
			return handleCompression(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())), compression);

		} catch (XPathExpressionException e) {
			throw new ProcessingException(ToolBoxModuleErrorCode.ITM_XML_001, "Error evaluating XPath expression", e);
		} catch (TransformerException e) {
			throw new ProcessingException(ToolBoxModuleErrorCode.ITM_XML_001, "Error transforming XML", e);
		}
	}

	/**
	 * Decompress data based on compression type
	 *
	 * @param xmlData
	 *            possibly compressed data
	 * @param compression
	 *            compression type, may be null
	 * @return decompressing stream, or the original stream when no compression
	 *         applies
	 * @throws IOException
	 *             in case that the compressed data cannot be read
	 */
	private InputStream handleDecompression(final InputStream xmlData, final Compression compression)
			throws IOException {
		if (compression == null) {
			return xmlData;
		}
		switch (compression) {
		case gzip:
			return new GZIPInputStream(xmlData);
		case deflate:
			// The default Inflater expects zlib-wrapped data, which is what HTTP "deflate"
			// carries.
			return new InflaterInputStream(xmlData, new Inflater());
		default:
			return xmlData;
		}
	}

	/**
	 * Compress data based on compression type
	 *
	 * @param xmlData
	 *            uncompressed data
	 * @param compression
	 *            compression type, may be null
	 * @return compressed stream, or the original stream when no compression
	 *         applies
	 * @throws IOException
	 *             in case that the data cannot be read or compressed
	 */
	private InputStream handleCompression(final InputStream xmlData, final Compression compression) throws IOException {
		if (compression == null) {
			return xmlData;
		}
		switch (compression) {
		case gzip:
			LOGGER.debug("Re-compressing data with {}", compression);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			byte[] bytes = new byte[BUFFER_SIZE];
			int length;
			while ((length = xmlData.read(bytes)) != -1) {
				gos.write(bytes, 0, length);
			}
			// close writes the gzip trailer (CRC and length), so it must come before the bytes are
			// taken from bos.
			gos.flush();
			gos.close();
			byte[] gzippedBytes = bos.toByteArray();
			LOGGER.debug("GZipped length {}", gzippedBytes.length);
			ByteArrayInputStream bis = new ByteArrayInputStream(gzippedBytes);
			bos.close();
			return bis;
		case deflate:
			LOGGER.debug("Re-compressing data with {}", compression);
			// Deflate output is produced lazily as the caller reads, in the same zlib-wrapped
			// format the inflater side expects.
			return new DeflaterInputStream(xmlData, new Deflater());
		default:
			return xmlData;
		}
	}

	/**
	 * Determines compression from http response headers
	 *
	 * @param respAttrs
	 *            http response attributes
	 */
	private Compression getCompression(final org.mule.extension.http.api.HttpResponseAttributes respAttrs) {
		if (respAttrs == null || respAttrs.getHeaders() == null) {
			return null;
		}

		String contentEncoding = respAttrs.getHeaders().get("Content-Encoding");

		if (contentEncoding == null) {
			return null;
		}

		// contains() is case-sensitive on the raw header value: "x-gzip" and "gzip, br" count as
		// gzip, but "GZIP" does not. When both encodings are listed, gzip wins.
		if (contentEncoding.contains(Compression.gzip.name())) {
			return Compression.gzip;
		}

		if (contentEncoding.contains(Compression.deflate.name())) {
			return Compression.deflate;
		}

		// Any other encoding, such as br, is treated as uncompressed.
		return null;
	}

	@Override
	public void initialise() throws InitialisationException {

		try {

			xmlDocFactory = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations are rejected, so external entities are never resolved. A
			// document that declares one fails parsing and takes the unparsed path.
			xmlDocFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			xmlDocFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			xpath = XPathFactory.newInstance().newXPath();
			transformerFactory = TransformerFactory.newInstance();
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (Exception e) {
			throw new InitialisationException(e, this);
		}
	}
}
