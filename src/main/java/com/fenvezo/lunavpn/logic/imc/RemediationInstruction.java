/*
 * Turns the remediation XML that comes with an integrity check result into title and description
 * pairs. fromXml parses the whole string with a DOM builder and wraps every "instruction" element
 * found anywhere in the tree. The private constructor then reads the first "title" and
 * "description" under that element.
 */
package com.fenvezo.lunavpn.logic.imc;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One remediation instruction the gateway sent with its integrity check result.
 */
public class RemediationInstruction {
    private final String mTitle;
    private final String mDescription;

    private RemediationInstruction(Element element) {
        mTitle = childText(element, "title");
        mDescription = childText(element, "description");
    }

    private static String childText(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        // getElementsByTagName searches all descendants, not just direct children, so the first
        // match in document order wins. Its text is trimmed, and a missing element gives null.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    /**
     * One instruction per "instruction" element of the XML; XML that does not parse gives an
     * empty list.
     */
    public static List<RemediationInstruction> fromXml(String xml) {
        List<RemediationInstruction> instructions = new ArrayList<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
                    .getElementsByTagName("instruction");
            for (int i = 0; i < nodes.getLength(); i++) {
                instructions.add(new RemediationInstruction((Element) nodes.item(i)));
            }
        } catch (Exception e) {
            // Any exception gives an empty list, so callers get all of the instructions or none.
            // This includes a null xml, which throws at getBytes inside the try.
            instructions.clear();
        }
        return instructions;
    }
}
