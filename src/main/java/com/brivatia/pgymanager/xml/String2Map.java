/*
 * Reads the response part of a string into a flat map of a few named values. Xml2Map replaces the
 * static map, cuts out the first response element, parses it with dom4j while resolving each
 * external entity to empty input, and passes the root to getNodes. getNodes walks the tree
 * depth-first. It stores category, action and code under their own names and message as
 * error_message. Data elements whose name attribute is enablenotify, isdefault or avatarstyle go
 * in under that attribute value.
 */
package com.brivatia.pgymanager.xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class String2Map {
	/**
	 * Made new by each Xml2Map call, so a response's map holds only its own keys.
	 */
	private static HashMap<String,String> map = new HashMap<String,String>();
	public static HashMap<String,String> Xml2Map(String xml) {
		map = new HashMap<String,String>();
		try {
			Document doc = null;
			SAXReader saxReader = new SAXReader();
			// 不加载外部实体
			saxReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// Keeps only the text between the first opening and the first closing response tags
			// and wraps it back in response tags, so "junk<response><code>0</code></response>tail"
			// becomes "<response><code>0</code></response>". Input with no opening response tag
			// makes index 1 of the split throw, and the exception is caught below.
			xml = ("<response>"+xml.split("<response>")[1]).split("</response>")[0] + "</response>";
			doc = saxReader.read(new ByteArrayInputStream(xml.getBytes()));

			Element root = doc.getRootElement();
			getNodes(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any failure the map holds what was read before it.
		return map;

	}

	public static void getNodes(Element node) {
		List<Attribute> listAttr = node.attributes();// 获得节点所有的属性
		if (node.getName().equals("category")){
			map.put("category", node.getTextTrim());
		}else 
		if (node.getName().equals("action")){
			map.put("action", node.getTextTrim());
		}else 
		if (node.getName().equals("code")){
			map.put("code", node.getTextTrim());
		}else 
		if (node.getName().equals("message")){
			// The message text is keyed error_message here, not message as in PasswordXml2Map and
			// VerifyXml2Map.
			map.put("error_message", node.getTextTrim());
		}
		
		
		for (Attribute attr : listAttr) {// 遍历节点属性
			String name = attr.getName();// 属性名称
			String value = attr.getValue();// 属性值
			if (node.getName().equals("data") && attr.getName().equals("name")
					&& attr.getValue().equals("enablenotify")){
				map.put("enablenotify", node.getTextTrim());
			}else
			if (node.getName().equals("data") && attr.getName().equals("name")
					&& attr.getValue().equals("isdefault")){
				map.put("isdefault", node.getTextTrim());
			}else
			if (node.getName().equals("data") && attr.getName().equals("name")
					&& attr.getValue().equals("avatarstyle")){
				map.put("avatarstyle", node.getTextTrim());
			}
		}

		List<Element> list = node.elements();// 所有子节点
		for (Element e : list)
			// 遍历所有子节点
			getNodes(e);// 递归
	}
}
