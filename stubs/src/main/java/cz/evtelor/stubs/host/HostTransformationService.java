/*
 * Stand-in for the Mule runtime's TransformationService, as far as the modules call it: a payload
 * (bytes, a stream, or any value as text in its media type's charset) turned into bytes.
 */
package cz.evtelor.stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;

/** Turns a message's payload into a byte array. */
public class HostTransformationService implements TransformationService {

  @Override
  public Object transform(Object value, DataType sourceType, DataType resultType) {
    return transform(Message.builder().payload(new TypedValue<>(value, sourceType)).build(), resultType).getPayload().getValue();
  }

  @Override
  public Message transform(Message message, DataType resultType) {
    if (!byte[].class.equals(resultType.getType())) {
      throw new UnsupportedOperationException("The host stand-in transforms to bytes only, not to " + resultType);
    }
    TypedValue<Object> payload = message.getPayload();
    Object value = payload.getValue();
    byte[] bytes;
    try {
      bytes = value instanceof byte[] ? (byte[]) value
          : value instanceof InputStream ? ((InputStream) value).readAllBytes()
          : String.valueOf(value).getBytes(payload.getDataType().getMediaType().getCharset().orElse(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return Message.builder(message).value(bytes).build();
  }
}
