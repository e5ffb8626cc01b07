/*
 * Provides an xml-replace operation that sets every node matched by an XPath expression in the
 * payload to a replacement value. The payload is read fully into bytes and decompressed when the
 * attributes are HTTP response attributes whose Content-Encoding names gzip or deflate. It is then
 * parsed into a DOM, modified, serialized and compressed again with the same encoding. XPath
 * prefixes come from the inline namespace list merged with an optional namespace directory. A
 * payload that fails to parse, or an XPath that matches nothing, yields the original bytes
 * unchanged. initialise builds the shared factories and must run before any call.
 */
package cz.evtelor.mule.itm.internal.operation;

import cz.evtelor.mule.itm.api.ToolBoxModuleErrorCode;
import cz.evtelor.mule.itm.api.exception.ProcessingException;
import cz.evtelor.mule.itm.api.http.Compression;
import cz.evtelor.mule.itm.api.xml.NamespaceDirectory;
import cz.evtelor.mule.itm.api.xml.NamespaceMapping;
import cz.evtelor.mule.itm.internal.error.GenericErrorTypeProvider;
import cz.evtelor.mule.itm.internal.parameter.XmlReplaceParameters;
import cz.evtelor.mule.itm.internal.xpath.XPathNamespaceContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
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
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.http.api.HttpResponseAttributes;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents an extension operation.
 */
public class XmlSupportOperation implements Initialisable {

  /**
   * Chunk size used when copying serialized XML into the gzip stream.
   */
  private static final int BUFFER_SIZE = 1024;
  private static final Logger LOGGER = LoggerFactory.getLogger(XmlSupportOperation.class);

  /**
   * These three factories are created once in initialise. Each call creates its own builder, XPath
   * and transformer from them.
   */
  private DocumentBuilderFactory xmlDocFactory;
  private XPathFactory xpathFactory;
  private TransformerFactory transformerFactory;

  @Execution(ExecutionType.CPU_INTENSIVE)
  @Alias("xml-replace")
  @MediaType(value = "*/*", strict = false)
  @Throws(GenericErrorTypeProvider.class)
  @Streaming
  public Result<InputStream, ?> xmlReplace(@ParameterGroup(name="XML Replacement Parameters")
                                           final XmlReplaceParameters parameters,
                                           @Alias(value = "attributes",
                                                   description = "Message attributes. Defaults to #[attributes]")
                                           @Optional(defaultValue = "#[attributes]")
                                           final Object attributes,
                                           @Content final InputStream content,
                                           @Optional @NullSafe
                                           final List<NamespaceMapping> namespaces,
                                           @Optional @ParameterDsl(allowInlineDefinition = false) @Alias("namespace-directory")
                                           final NamespaceDirectory namespaceDirectory,
                                           final StreamingHelper streamingHelper) {
    try {

      // Attributes pass through unchanged on both the skip and the replace paths.
      final Result.Builder<InputStream, Object> responseBuilder = Result.builder();
      final String skipWhen = parameters.getSkipWhen();
      // skipWhen is a string, and only a value that parses as true skips the replacement. For
      // example, "TRUE" skips, while "yes" or "1" do not.
      if(StringUtils.isNotBlank(skipWhen) && Boolean.parseBoolean(skipWhen)) {
        LOGGER.debug("Skipping XML replacement");
        return responseBuilder
          .output(content)
          .attributes(attributes)
          .build();
      }
      return responseBuilder.output(replaceInXml(parameters, content, attributes, mergeNamespaces(namespaces, namespaceDirectory)))
        .attributes(attributes)
        .build();
    } catch (Exception e) {
      // Any failure, including a ProcessingException raised inside replaceInXml, is rethrown here
      // under the ITM_XML_002 code.
      throw new ProcessingException(ToolBoxModuleErrorCode.ITM_XML_002, e);
    }
  }

  @Override
  public void initialise() throws InitialisationException {
    try {
      xmlDocFactory = DocumentBuilderFactory.newInstance();
      xmlDocFactory.setNamespaceAware(true);
      // Secure processing, together with rejecting DOCTYPE declarations, makes any document
      // containing a DOCTYPE fail to parse. replaceInXml then returns that payload as is.
      xmlDocFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      xmlDocFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      xpathFactory = XPathFactory.newInstance();
      transformerFactory = TransformerFactory.newInstance();
      transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    } catch (Exception e) {
      throw new InitialisationException(e, this);
    }
  }


  private InputStream replaceInXml(final XmlReplaceParameters parameters,
                            final InputStream xmlData, final Object attrs,
                      final Set<NamespaceMapping> namespaces)
    throws ProcessingException, IOException {

    // Compression is decided only from the attributes, never by inspecting the bytes.
    final Compression compression = getCompression(attrs);
    LOGGER.debug("Determined compression: {}", compression);
    Document xmlDoc = null;
    // keep a copy of the data so the original can be returned when it cannot be processed
    byte[] xmlCopy = IOUtils.toByteArray(xmlData);
    try {
      // Decompression is layered over the in-memory copy, so the copy itself stays in its
      // original, possibly compressed, form.
      xmlDoc = xmlDocFactory.newDocumentBuilder().parse(handleDecompression(new BufferedInputStream(new ByteArrayInputStream(xmlCopy)), compression));
    } catch (SAXException | IOException | ParserConfigurationException e) {
      LOGGER.warn("Failed to parse XML document. Most likely it is not XML document at all. Ignoring this exception and returning the original data.", e);
      return toBufferedStream(xmlCopy);
    }
    try {
      final XPath xpath = xpathFactory.newXPath();
      // toMap rejects duplicate keys. Two distinct mappings that share a prefix make this throw,
      // and xmlReplace reports that as ITM_XML_002.
      xpath.setNamespaceContext(new XPathNamespaceContext(namespaces.stream().collect(
        Collectors.toMap(ns -> ns.getPrefix(), ns -> ns.getUri()))
      ));
      final XPathExpression expression = xpath.compile(parameters.getXpath());
      final NodeList nodes = (NodeList) expression.evaluate(xmlDoc, XPathConstants.NODESET);
      if (nodes == null || nodes.getLength() == 0) {
        LOGGER.debug("Found no nodes to replace");
        return toBufferedStream(xmlCopy);
      } else {
        LOGGER.debug("Found {} nodes to replace", nodes.getLength());
      }

      // Setting a node value changes text, attribute and similar nodes but has no effect on
      // element nodes. A path such as //id/text() or //@id is therefore needed to change content.
      IntStream.range(0, nodes.getLength()).mapToObj(i -> nodes.item(i))
        .forEach(v -> v.setNodeValue(parameters.getReplacementValue()));

      // A transformer with no stylesheet performs an identity copy of the modified DOM.
      final Transformer transformer = transformerFactory.newTransformer();

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      transformer.transform(new DOMSource(xmlDoc), new StreamResult(bos));
      // The serialized result is recompressed so its encoding still matches the unchanged
      // Content-Encoding header in the passed-through attributes.
      return handleCompression(toBufferedStream(bos.toByteArray()), compression);

    } catch (XPathExpressionException e) {
      throw new ProcessingException(ToolBoxModuleErrorCode.ITM_XML_001,
        "Error evaluating XPath expression", e);
    } catch (TransformerException e) {
      throw new ProcessingException(ToolBoxModuleErrorCode.ITM_XML_001,
        "Error transforming XML", e);
    }
  }

  /**
   * Null, or any compression other than gzip or deflate, leaves the stream as it is.
   */
  private InputStream handleDecompression(final InputStream xmlData, final Compression compression) throws IOException {
    if(compression == null) {
      return xmlData;
    }
    switch (compression) {
      case gzip:
        return new GZIPInputStream(xmlData);
      case deflate:
        return new InflaterInputStream(xmlData, new Inflater());
      default:
        return xmlData;
    }
  }

  /**
   * The gzip path compresses the whole payload into memory up front, while the deflate path
   * returns a stream that compresses lazily as it is read.
   */
  private InputStream handleCompression(final InputStream xmlData, final Compression compression) throws IOException {
    if(compression == null) {
      return xmlData;
    }
    switch (compression) {
      case gzip:
        LOGGER.debug("Re-compressing data with {}", compression);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        final byte[] bytes = new byte[BUFFER_SIZE];
        int length;
        while((length = xmlData.read(bytes)) != -1) {
          gos.write(bytes, 0, length);
        }
        gos.flush();
        // Closing the gzip stream writes its trailer, so the bytes must be taken only after this
        // call.
        gos.close();
        final byte[] gzippedBytes = bos.toByteArray();
        LOGGER.debug("GZipped length {}", gzippedBytes.length);
        final ByteArrayInputStream bis = new ByteArrayInputStream(gzippedBytes);
        bos.close();
        return bis;
      case deflate:
        LOGGER.debug("Re-compressing data with {}", compression);
        return new DeflaterInputStream(xmlData, new Deflater());
      default:
        return xmlData;
    }
  }

  /**
   * Only HttpResponseAttributes with a headers map and a Content-Encoding header can yield a
   * compression. The match is a substring test and gzip is checked first. For example, "x-gzip"
   * yields gzip, and "deflate, gzip" also yields gzip.
   */
  private Compression getCompression(final Object attrs) {
    if(attrs == null || !isHttpResponse(attrs)) {
      return null;
    } else {
      if (((HttpResponseAttributes) attrs).getHeaders() == null) {
        return null;
      }
      if (isHttpResponse(attrs)) {
        final String contentEncoding = ((HttpResponseAttributes) attrs).getHeaders().get("Content-Encoding");
        if (contentEncoding == null) {
          return null;
        }
        if (contentEncoding.contains(Compression.gzip.name())) {
          return Compression.gzip;
        }
        if (contentEncoding.contains(Compression.deflate.name())) {
          return Compression.deflate;
        }
      }
      return null;
    }
  }

  private boolean isHttpResponse(final Object attrs) {
    return attrs instanceof HttpResponseAttributes;
  }

  private InputStream toBufferedStream(final byte[] data) {
    return new BufferedInputStream(new ByteArrayInputStream(data));
  }

  /**
   * Collecting into a set lets a mapping present both inline and in the directory appear once, as
   * judged by NamespaceMapping's equality. Either source may be null.
   */
  private Set<NamespaceMapping> mergeNamespaces(final List<NamespaceMapping> namespaces, final NamespaceDirectory directory) {
    final Set<NamespaceMapping> merge = new HashSet<>();
    if(namespaces != null) {
      merge.addAll(namespaces);
    }
    if(directory != null && directory.getNamespaces() != null) {
      merge.addAll(directory.getNamespaces());
    }
    return merge;
  }

}
