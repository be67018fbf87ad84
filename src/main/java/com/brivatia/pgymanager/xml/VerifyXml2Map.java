/*
 * Pulls category, action, code and message, plus the data values named token, timeout and
 * uploadurl, out of an XML response into a flat map. Xml2Map keeps the text up to the first
 * closing response tag, parses it with dom4j with every external entity resolved to empty input,
 * and gives the root to getNodes. getNodes recurses through the elements in document order, so if
 * a key occurs twice the later element's text wins.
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

public class VerifyXml2Map {
	/**
	 * Shared by both methods, and each Xml2Map call swaps in a fresh map before getNodes fills it.
	 * getNodes called on its own before any Xml2Map would find it null.
	 */
	private static HashMap<String,String> map = null;
	public static HashMap<String,String> Xml2Map(String xml) {
		try {
			map = new HashMap<String,String>();
			Document doc = null;
			SAXReader saxReader = new SAXReader();
			// 不加载外部实体
			saxReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// For example "<response>...</response>extra" parses as just the response element. A
			// failed parse prints the trace and returns the empty map.
			doc = saxReader.read(new ByteArrayInputStream(
					(xml.split("</response>")[0] + "</response>").getBytes()));
			Element root = doc.getRootElement();
			getNodes(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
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
			map.put("message", node.getTextTrim());
		}
		
		
		for (Attribute attr : listAttr) {// 遍历节点属性
			String name = attr.getName();// 属性名称
			String value = attr.getValue();// 属性值
			if (node.getName().equals("data") && attr.getName().equals("name")
					&& attr.getValue().equals("token")){
				map.put("token", node.getTextTrim());
			}else
			if (node.getName().equals("data") && attr.getName().equals("name")
					&& attr.getValue().equals("timeout")){
				map.put("timeout", node.getTextTrim());
			}else
			if (node.getName().equals("data") && attr.getName().equals("name")
					&& attr.getValue().equals("uploadurl")){
				map.put("uploadurl", node.getTextTrim());
			}
		}

		List<Element> list = node.elements();// 所有子节点
		for (Element e : list)
			// 遍历所有子节点
			getNodes(e);// 递归
	}
}
