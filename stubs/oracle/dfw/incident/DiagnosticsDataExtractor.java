// Stand-in for Oracle Diagnostics Framework's DiagnosticsDataExtractor (DDE): holds the incident rules, which say
// which dumps run for which incident. The rules are read from this stand-in's own small XML grammar:
//
//   <rules>
//     <rule incident="ADFC-" dump="adf.AdfcDiagnosticDump"/>
//   </rules>
//
// Every <rule> element under the root is read. A rule matches an incident when the incident's problem key starts
// with the value of "incident" ("*" matches every incident); "dump" is the full name (owner.name) of the dump to run.
package oracle.dfw.incident;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the registered incident rules, each set under the name it was registered with.
 */
public class DiagnosticsDataExtractor
{
  /**
   * Creates an extractor without rules; {@code DiagnosticsFramework.getDDE()} gives the one in use.
   */
  public DiagnosticsDataExtractor()
  {
  }

  /**
   * Reads a set of rules and registers it under a name. The reader is read to its end and closed.
   * @param rules the rules document (see the grammar at the top of this file)
   * @param name the name of the rule set
   * @param reregister whether the rules replace a rule set already registered under the name; if false such a
   *                   rule set stays and the reader is not parsed
   * @param context the context the rules are registered for; this stand-in has one JVM-wide context, so the
   *                value is not used (callers pass null for the default context)
   * @throws IOException if the rules cannot be read or are not well-formed XML
   */
  public void registerRules(Reader rules, String name, boolean reregister, Object context)
    throws IOException
  {
    try
    {
      synchronized (mRuleSets)
      {
        if (!reregister && mRuleSets.containsKey(name))
          return;
      }

      List<String[]> ruleSet = new ArrayList<String[]>();
      NodeList ruleElements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(new InputSource(rules)).getElementsByTagName("rule");
      for (int i = 0; i < ruleElements.getLength(); i++)
      {
        Element rule = (Element)ruleElements.item(i);
        ruleSet.add(new String[] { rule.getAttribute("incident"), rule.getAttribute("dump") });
      }

      synchronized (mRuleSets)
      {
        mRuleSets.put(name, ruleSet);
      }
    }
    catch (ParserConfigurationException | SAXException e)
    {
      throw new IOException("Cannot read the diagnostic rules " + name, e);
    }
    finally
    {
      rules.close();
    }
  }

  /**
   * @param problemKey the problem key of an incident
   * @return the full names of the dumps that the registered rules name for the incident, each once, in the
   *         order of registration
   */
  public Set<String> getDumpNames(String problemKey)
  {
    Set<String> dumpNames = new LinkedHashSet<String>();
    synchronized (mRuleSets)
    {
      for (List<String[]> ruleSet : mRuleSets.values())
      {
        for (String[] rule : ruleSet)
        {
          if (ANY_INCIDENT.equals(rule[0]) || problemKey.startsWith(rule[0]))
            dumpNames.add(rule[1]);
        }
      }
    }
    return Collections.unmodifiableSet(dumpNames);
  }

  private static final String ANY_INCIDENT = "*";

  // rule set name -> rules, each {incident, dump}
  private final Map<String, List<String[]>> mRuleSets = new LinkedHashMap<String, List<String[]>>();
}
