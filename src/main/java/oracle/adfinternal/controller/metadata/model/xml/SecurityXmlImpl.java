package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.Security;
import oracle.adf.controller.metadata.model.TransportGuaranteeType;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.util.LogUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SecurityXmlImpl implements Security
{
  static private final ADFLogger LOG = LogUtils.createADFLogger(SecurityXmlImpl.class);
  static private final String CONFIDENTIAL_STR = "confidential";
  static private final String INTEGRAL_STR = "integral";
  static private final String NONE_STR = "none";
  private TransportGuaranteeType mTransportGuarantee;
  
  private SecurityXmlImpl(TransportGuaranteeType transportGuarantee)
  {
    mTransportGuarantee = transportGuarantee;
  }

 /**
  * Public API to parse a DOM node and create a SecurityXmlImpl. 
  * @param pc Parsing context -- will be used to augment error
  *           messages with the source file and location
  * @param node The DOM element node to process (must be of type <security>)
  * @return The newly created Security, or null if node is null, has no
  *         children (a warning is written) or holds no valid transport guarantee.
  */
  static public Security parse(ParsingContext pc, Node node)
  {
    TransportGuaranteeType transport = null;

    if (node == null)
      return null ;

    final NodeList kids = node.getChildNodes();
    if ((kids == null) || (kids.getLength() == 0))
    {
      LOG.warning("PARSE_EMPTY_ELEMENT", XmlUtil.addLocation(LOG, pc, "security"));
      return null;
    }

    final int nodeCount = kids.getLength() ;
    for (int i = 0 ; i < nodeCount ; i++)
    {
      final Node kid = kids.item(i);
      if (kid.getNodeType() != Node.ELEMENT_NODE) 
        continue;

      final String name = kid.getNodeName() ;

      if (name.equals("transport-guarantee"))
      {
        transport = parseTransportGuarantee(pc, kid);
      }
      else
      {
        LOG.warning("PARSE_UNKNOWN_ELEMENT", XmlUtil.addLocation(LOG, pc, kid.getNodeName(), "security"));
      }
    }
    
    if (transport == null)
      return null;

    return new SecurityXmlImpl(transport);
  }

 /**
  * Merges security with the instance; the parameter's transport guarantee,
  * when present, takes precedence over the instance's. A new object is
  * returned and neither the parameter nor this instance are modified.
  * @param mergeSecurity Security to merge with
  * @return An instance of Security that contains the 
  * merger of the parameter and the this instance.
  */
  @Override
  public Security merge(Security mergeSecurity)
  {
    TransportGuaranteeType newTransport = null;
    if (mergeSecurity != null)
      newTransport = mergeSecurity.getTransportGuarantee();
    final TransportGuaranteeType mergedTransport = ((newTransport == null)
                                                    ? mTransportGuarantee 
                                                    : newTransport);
    return new SecurityXmlImpl(mergedTransport);
  }

   /**
    * Accessor for a transport guarantee contained in this Security.
    * @return <code>transport-guarantee</code>text value 
    *         converted to a TransportGuaranteeType. 
    *         <code>null</code> if there are no transport guarantee.
    */
  @Override
  public TransportGuaranteeType getTransportGuarantee()
  {
    return mTransportGuarantee;
  }

  static private TransportGuaranteeType parseTransportGuarantee(ParsingContext pc, Node n)
  {
    final String value = XmlUtil.getNullifiedAndTrimmedNodeText(n);
    if ((value == null) || (value.length() == 0))
      return null;

    if (value.equals(CONFIDENTIAL_STR))
      return TransportGuaranteeType.CONFIDENTIAL;
    if (value.equals(INTEGRAL_STR))
      return TransportGuaranteeType.INTEGRAL;
    if (value.equals(NONE_STR))
      return TransportGuaranteeType.NONE;
     
    
    LOG.warning("PARSE_INVALID_VALUE", XmlUtil.addLocation(LOG, pc, "transport-guarantee", value));
    return null;
  }
}
