/*
 * Reads an XML response string into a flat map of a few named values. Xml2Map drops the text after
 * the first closing response tag, parses the rest with dom4j while resolving each external entity
 * to empty input, then passes the root to getNodes. getNodes walks the tree depth-first and writes
 * into the static map that Xml2Map has just replaced. Category, action, code and message elements
 * go in under their own names, and data elements whose name attribute is question, mobile or email
 * go in under that attribute value.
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

public class PasswordXml2Map {
	/**
	 * Null until the first Xml2Map call, so getNodes needs that call to have run first.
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
			// If reading fails, the stack trace is printed and the fresh, still empty map is
			// returned.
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
					&& attr.getValue().equals("question")){
				map.put("question", node.getTextTrim());
			}else
			if (node.getName().equals("data") && attr.getName().equals("name")
					&& attr.getValue().equals("mobile")){
				map.put("mobile", node.getTextTrim());
			}else
			if (node.getName().equals("data") && attr.getName().equals("name")
					&& attr.getValue().equals("email")){
				map.put("email", node.getTextTrim());
			}
		}

		List<Element> list = node.elements();// 所有子节点
		for (Element e : list)
			// 遍历所有子节点
			getNodes(e);// 递归
	}
}
