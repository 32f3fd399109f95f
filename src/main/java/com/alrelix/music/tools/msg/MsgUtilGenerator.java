/*
 * Collects message source files under a directory and renders Velocity helper code for them. main
 * passes the directory to getMsgProperties, which recurses through it and keeps each file whose
 * base name matches MSG_PATTERN. For each kept file, getMsgType derives an upper-case type such as
 * CS_LOGIN, and the file is sorted into a CS or an SC list. createMsgFile then renders each list
 * with its own template into one of two Java or C# helper files, and only Java entries also carry
 * a dotted class name.
 */
package com.alrelix.music.tools.msg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class MsgUtilGenerator {
	/**
	 * Group 1 is CS or SC, followed by twelve optional groups that alternate all-capital runs and
	 * capitalized words; matches() needs the whole base name covered. For CSLoginMsg, backtracking
	 * leaves group 2 empty, group 3 takes Login and group 5 takes Msg, giving CS_LOGIN. A
	 * lowercase letter right after the prefix, or any digit, makes the match fail.
	 */
	private static final String MSG_REGEX = "(CS|SC)([A-Z]+){0,1}([A-Z]+[a-z]*){0,1}([A-Z]+){0,1}([A-Z]+[a-z]*){0,1}([A-Z]+){0,1}([A-Z]+[a-z]*){0,1}([A-Z]+){0,1}([A-Z]+[a-z]*){0,1}([A-Z]+){0,1}([A-Z]+[a-z]*){0,1}([A-Z]+){0,1}([A-Z]+[a-z]*){0,1}";
	private static final Pattern MSG_PATTERN = Pattern.compile(MSG_REGEX);
	
	private static final String csMsgHelperJavaTemplate = "cs_message_helper.java.vm";
	private static final String scMsgHelperJavaTemplate = "sc_message_helper.java.vm";
	private static final String csMsgHelperCsTemplate = "cs_message_helper.cs.vm";
	private static final String scMsgHelperCsTemplate = "sc_message_helper.cs.vm";
	
	private static final String csMsgHelperJavaFile = "CSMsgHelper.java";
	private static final String scMsgHelperJavaFile = "SCMsgHelper.java";
	private static final String csMsgHelperCsFile = "CSMessageHelper.cs";
	private static final String scMsgHelperCsFile = "SCMessageHelper.cs";
	
	private static void createMsgFile(List<MsgProperty> msgProps, String templateFileName, String outputFileName) {
		try {
			// A new engine per call loads templates from resource/template relative to the working
			// directory, so the tool must run from the folder that holds it.
			VelocityEngine ve = new VelocityEngine();
			Properties _property = new Properties();
			_property.put("file.resource.loader.path", "resource/template");
			ve.init(_property);
			
			Template t = ve.getTemplate(templateFileName, "UTF-8");
			VelocityContext context = new VelocityContext();			
			context.put("msgProps", msgProps);
			// The template is read as UTF-8 but written in the platform default charset; an
			// existing file is overwritten, and a missing output directory makes this throw.
			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outputFileName))) {
				t.merge(context, writer);
				writer.flush();
			}
		} catch (Exception e) {
			// A helper that cannot be written stops the run, so main does not report success.
			throw new RuntimeException("Cannot generate " + outputFileName, e);
		}
	}	
	
	// 获取所有消息类
	private static void getMsgProperties(File msgFile, List<MsgProperty> csMsgProperties, List<MsgProperty> scMsgProperties, boolean genJava) {
		if (msgFile == null) {
			return;
		}
		if (msgFile.isDirectory()) {
			File [] _subFiles = msgFile.listFiles();
			// listFiles gives null when the directory cannot be read, and that subtree is then
			// skipped.
			if (_subFiles == null) {
				return;
			}
			for (File _subFile : _subFiles) {
				getMsgProperties(_subFile, csMsgProperties, scMsgProperties, genJava);
			}
			return;
		}
		String _msgName = msgFile.getName();
		// A file without an extension is no message source.
		if (_msgName.lastIndexOf(".") < 0) {
			return;
		}
		// Only the text before the last dot is kept, so CSLoginMsg.java gives CSLoginMsg.
		_msgName = _msgName.substring(0, _msgName.lastIndexOf("."));
		String _msgType = getMsgType(_msgName);
		if (_msgType == null) {
			return;
		}			
		MsgProperty _property = new MsgProperty();
		_property.setName(_msgName);
		_property.setType(_msgType);
		if (genJava) {
			_property.setFullName(getPackageName(msgFile.getPath()));
		}
		
		// A non-null type means the name matched the CS or SC prefix, so each kept file lands in
		// exactly one list.
		if (_msgName.startsWith("SC")) {
			scMsgProperties.add(_property);
		} else if (_msgName.startsWith("CS")) {
			csMsgProperties.add(_property);
		}
	}
	
	// 获取java类包名
	private static String getPackageName(String path) {
		// Expects a path in the platform's separator that contains com, a separator and alrelix, and
		// ends in .java. For example, "src/com/alrelix/msg/CSLoginMsg.java" on Linux (or the same
		// with backslashes on Windows) becomes "com.alrelix.msg.CSLoginMsg".
		String _pkgName = path.substring(path.indexOf("com" + File.separator + "alrelix"), path.lastIndexOf(".java"));
		// Each separator becomes a dot.
		_pkgName = _pkgName.replace(File.separatorChar, '.');
		return _pkgName;			
	}

	private static String getMsgType(String msg) {
		Matcher _matcher = MSG_PATTERN.matcher(msg);
		StringBuilder _msgType = new StringBuilder();
		if (_matcher.matches()) {
			// 驼峰命名方式生成的消息名可以通过正则表达式来分割出消息类型，将消息分组并上_
			for (int i = 1; i <= _matcher.groupCount(); i++) {
				String _typeSect = _matcher.group(i);
				// Sections equal to MSG in any case are dropped, so a Msg suffix never reaches the
				// type.
				if (_typeSect != null && !_typeSect.toUpperCase().equals("MSG")) {
					_msgType.append(_typeSect.toUpperCase());
					_msgType.append("_");
				}
			}
			String _type = _msgType.toString();
			// Group 1 always takes part in a match, so the text ends in at least CS_ or SC_ and
			// cutting one character removes only the trailing underscore.
			return _type.substring(0, _type.length() - 1);
		}
		return null;
	}
	
	
	public static void main(String[] args) {
		/**
		 * 代码生成命令行参数(依次): 目标语言, 项目中的消息目录, 代码输出目录
		 */
		String _genType = args[0]; // 语言
		boolean _genJava = false;
		// Any first argument other than java selects the C# templates.
		if ("java".equals(_genType)) {
			_genJava = true;
		}
		String _msgDir = args[1]; // 项目中的消息目录
		String _fileOutDir = args[2]; // 代码输出目录
		
		File _file = new File(_msgDir);
		List<MsgProperty> csMsgProperties = new ArrayList<MsgProperty>();
		List<MsgProperty> scMsgProperties = new ArrayList<MsgProperty>();
		// Entries follow listFiles order, which is not guaranteed, so generated order may differ
		// between machines.
		getMsgProperties(_file, csMsgProperties, scMsgProperties, _genJava);
		if (_genJava) {
			createMsgFile(csMsgProperties, csMsgHelperJavaTemplate, _fileOutDir + File.separator + csMsgHelperJavaFile);
			createMsgFile(scMsgProperties, scMsgHelperJavaTemplate, _fileOutDir + File.separator + scMsgHelperJavaFile);
		} else {
			createMsgFile(csMsgProperties, csMsgHelperCsTemplate, _fileOutDir + File.separator + csMsgHelperCsFile);
			createMsgFile(scMsgProperties, scMsgHelperCsTemplate, _fileOutDir + File.separator + scMsgHelperCsFile);
		}
		
		System.out.println("消息辅助类生成完毕。");
	}
	
}
