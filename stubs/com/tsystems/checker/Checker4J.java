// Stand-in for the outside ODX checker library com.tsystems.checker, which no registry serves.
// A PDX is read as a ZIP archive whose ODX entries are XML; a rule is a file <RULE-ID>.xpath holding
// one XPath expression, and every node it selects in an ODX document is one violation.
package com.tsystems.checker;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Checker4J implements IF_Checker4J {

    private static final String RULE_SUFFIX = ".xpath";

    private final Map<String, Document> odxDocuments = new LinkedHashMap<>();

    private final List<Message> violations = new ArrayList<>();

    private String rulePath;

    @Override
    public String getVersion() {
        return "ODX checker stand-in 1.0";
    }

    @Override
    public void setRulePath(String rulePath) {
        this.rulePath = rulePath;
    }

    @Override
    public void loadPDXFile(File pdx) throws Exception {
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        try (ZipFile zip = new ZipFile(pdx)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.getName().contains(".odx")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        odxDocuments.put(entry.getName(), parser.parse(in));
                    }
                }
            }
        }
    }

    @Override
    public void checkAll() throws Exception {
        File[] rules = new File(rulePath).listFiles((dir, name) -> name.endsWith(RULE_SUFFIX));
        Arrays.sort(rules);
        XPath compiler = XPathFactory.newInstance().newXPath();
        for (File rule : rules) {
            String ruleId = rule.getName().substring(0, rule.getName().length() - RULE_SUFFIX.length());
            XPathExpression xpath = compiler.compile(Files.readString(rule.toPath()).trim());
            for (Map.Entry<String, Document> odx : odxDocuments.entrySet()) {
                NodeList nodes = (NodeList) xpath.evaluate(odx.getValue(), XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    String text = node.getNodeName();
                    if (node instanceof Element && ((Element) node).hasAttribute("ID")) {
                        text += " ID=" + ((Element) node).getAttribute("ID");
                    }
                    violations.add(new Message(ruleId, odx.getKey(), text));
                }
            }
        }
    }

    @Override
    public void reportResult(File resultFile) throws Exception {
        Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) report.appendChild(report.createElement("violations"));
        for (Message message : violations) {
            Element violation = (Element) root.appendChild(report.createElement("violation"));
            violation.appendChild(report.createElement("rule")).setTextContent(message.rule);
            violation.appendChild(report.createElement("file")).setTextContent(message.file);
            violation.appendChild(report.createElement("text")).setTextContent(message.text);
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(report), new StreamResult(resultFile));
    }

    @Override
    public Message[] getRuleViolations() {
        return violations.toArray(new Message[0]);
    }
}
