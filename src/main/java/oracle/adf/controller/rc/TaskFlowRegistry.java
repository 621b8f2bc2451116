package oracle.adf.controller.rc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A list of task flow descriptors that can be written as a task flow registry
 * document (the form of <code>META-INF/task-flow-registry.xml</code>): a
 * <code>task-flow-registry</code> root with one
 * <code>task-flow-descriptor</code> element per task flow, its values as
 * attributes and an <code>input-parameter</code> child per input parameter.
 */
public class TaskFlowRegistry
{
  /**
   * Adds a task flow to the registry.
   */
  public void addTaskFlowDescriptor(TaskFlowDescriptor descriptor)
  {
    mDescriptors.add(descriptor);
  }

  /**
   * Writes the registry as an XML document in UTF-8. The stream is flushed,
   * not closed.
   *
   * @param out where the document goes
   * @param remoteInvocableOnly true to write only the task flows that another
   *                            application may invoke
   * @throws IOException when the document cannot be written
   */
  public void write(OutputStream out, boolean remoteInvocableOnly)
    throws IOException
  {
    try
    {
      XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, ENCODING);
      writer.writeStartDocument(ENCODING, "1.0");
      writer.writeCharacters("\n");
      writer.writeStartElement(REGISTRY);
      for (TaskFlowDescriptor descriptor : mDescriptors)
      {
        if (!remoteInvocableOnly || descriptor.isRemoteInvocable())
        {
          writeDescriptor(writer, descriptor);
        }
      }
      writer.writeCharacters("\n");
      writer.writeEndElement();
      writer.writeCharacters("\n");
      writer.writeEndDocument();
      writer.close();
      out.flush();
    }
    catch (XMLStreamException e)
    {
      throw new IOException(e);
    }
  }

  private static void writeDescriptor(XMLStreamWriter writer, TaskFlowDescriptor descriptor)
    throws XMLStreamException
  {
    writer.writeCharacters("\n  ");
    writer.writeStartElement(DESCRIPTOR);
    writeAttribute(writer, "path", descriptor.getTaskFlowPath());
    writeAttribute(writer, "id", descriptor.getTaskFlowId());
    writeAttribute(writer, "type", descriptor.getTaskFlowType());
    writeAttribute(writer, "display-name", descriptor.getTaskFlowDisplayName());
    writeAttribute(writer, "description", descriptor.getTaskFlowDescription());
    writeAttribute(writer, "uses-page-fragments", String.valueOf(descriptor.usesPageFragments()));
    writeAttribute(writer, "train", String.valueOf(descriptor.isTrain()));
    writeAttribute(writer, "library-internal", String.valueOf(descriptor.isLibraryInternal()));
    writeAttribute(writer, "remote-invocable", String.valueOf(descriptor.isRemoteInvocable()));
    for (Map.Entry<String, String> parameter : descriptor.getInputParameters().entrySet())
    {
      writer.writeCharacters("\n    ");
      writer.writeEmptyElement(INPUT_PARAMETER);
      writeAttribute(writer, "name", parameter.getKey());
      writeAttribute(writer, "value", parameter.getValue());
    }
    if (!descriptor.getInputParameters().isEmpty())
    {
      writer.writeCharacters("\n  ");
    }
    writer.writeEndElement();
  }

  /** Writes an attribute that has a value; a null value is left out. */
  private static void writeAttribute(XMLStreamWriter writer, String name, String value)
    throws XMLStreamException
  {
    if (value != null)
    {
      writer.writeAttribute(name, value);
    }
  }

  private final List<TaskFlowDescriptor> mDescriptors = new ArrayList<TaskFlowDescriptor>();

  private static final String ENCODING = "UTF-8";
  private static final String REGISTRY = "task-flow-registry";
  private static final String DESCRIPTOR = "task-flow-descriptor";
  private static final String INPUT_PARAMETER = "input-parameter";
}
