/*
 * Exercises MsgUtilGenerator.main end to end. Each test writes empty message classes into a
 * temporary in tree, runs the generator with a language, that input root and an output folder,
 * then inspects the CS and SC helper files it writes. The Java case compiles those helpers beside
 * the messages with the system compiler and loads them to call getMsgClass reflectively, while the
 * C# case checks the registration lines as text. generate can run only once per test, because
 * TemporaryFolder.newFolder fails when out already exists.
 */
package com.alrelix.music.tools.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MsgUtilGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Writes an empty class into in/<dir>, declaring the package when one is given.
	private String source(String dir, String pkg, String name, String ext) throws Exception {
		File file = new File(tmp.getRoot(), "in/" + dir + "/" + name + ext);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), (pkg == null ? "" : "package " + pkg + ";\n") + "public class " + name + " {}\n");
		return file.getPath();
	}

	/**
	 * Returns the helper contents in the order the names are given; reading throws if the
	 * generator did not write one of them.
	 */
	private String[] generate(String language, String... helpers) throws Exception {
		File out = tmp.newFolder("out");
		MsgUtilGenerator.main(new String[] { language, new File(tmp.getRoot(), "in").getPath(), out.getPath() });
		String[] texts = new String[helpers.length];
		for (int i = 0; i < helpers.length; i++) {
			texts[i] = Files.readString(new File(out, helpers[i]).toPath());
		}
		return texts;
	}

	private String lookUp(ClassLoader loader, String helper, String type) throws Exception {
		// getMsgClass is invoked with a null target, so it must be static and take a String; the
		// returned Class is reduced to its fully qualified name.
		return ((Class<?>) loader.loadClass(helper).getMethod("getMsgClass", String.class).invoke(null, type)).getName();
	}

	@Test
	public void javaHelpersMapEachSideAndCompileBesideTheMessages() throws Exception {
		List<String> sources = new ArrayList<>();
		sources.add(source("src/com/alrelix/msg", "com.alrelix.msg", "CSLoginMsg", ".java"));
		sources.add(source("src/com/alrelix/msg/user", "com.alrelix.msg.user", "CSGetUserInfoMsg", ".java"));
		sources.add(source("src/com/alrelix/msg", "com.alrelix.msg", "SCLoginMsg", ".java"));
		sources.add(source("src/com/alrelix/msg", "com.alrelix.msg", "MsgBase", ".java"));
		String[] helpers = generate("java", "CSMsgHelper.java", "SCMsgHelper.java");
		// Helpers are split by the CS or SC prefix of the class name, and MsgBase, having neither
		// prefix, must appear in neither helper.
		assertFalse(helpers[0].contains("SCLoginMsg") || helpers[0].contains("MsgBase"));
		assertFalse(helpers[1].contains("CS_LOGIN") || helpers[1].contains("CSGetUserInfoMsg") || helpers[1].contains("MsgBase"));

		File classes = tmp.newFolder("classes");
		sources.add(new File(tmp.getRoot(), "out/CSMsgHelper.java").getPath());
		sources.add(new File(tmp.getRoot(), "out/SCMsgHelper.java").getPath());
		// Putting -d at the front sends compiled classes into classes, the folder the loader
		// reads; javac returns 0 only if the helpers resolve every message class they name.
		sources.addAll(0, List.of("-d", classes.getPath()));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])));
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() })) {
			// The expected constant is the class name minus Msg in upper snake case:
			// CSGetUserInfoMsg gives CS_GET_USER_INFO, and its user subpackage is kept in the
			// result.
			assertEquals("com.alrelix.msg.user.CSGetUserInfoMsg", lookUp(loader, "CSMsgHelper", "CS_GET_USER_INFO"));
			assertEquals("com.alrelix.msg.CSLoginMsg", lookUp(loader, "CSMsgHelper", "CS_LOGIN"));
			assertEquals("com.alrelix.msg.SCLoginMsg", lookUp(loader, "SCMsgHelper", "SC_LOGIN"));
		}
	}

	@Test
	public void csHelpersNameEachSideByItsClassName() throws Exception {
		source("Msg", null, "CSLoginMsg", ".cs");
		source("Msg/User", null, "CSGetUserInfoMsg", ".cs");
		source("Msg", null, "SCLoginMsg", ".cs");
		source("Msg", null, "MsgBase", ".cs");
		String[] helpers = generate("cs", "CSMessageHelper.cs", "SCMessageHelper.cs");
		assertTrue(helpers[0].contains("MessageTypes.Add(CS_LOGIN, typeof(CSLoginMsg));"));
		assertTrue(helpers[0].contains("MessageTypes.Add(CS_GET_USER_INFO, typeof(CSGetUserInfoMsg));"));
		assertTrue(helpers[1].contains("MessageTypes.Add(SC_LOGIN, typeof(SCLoginMsg));"));
		assertFalse(helpers[0].contains("SCLoginMsg") || helpers[0].contains("MsgBase"));
		assertFalse(helpers[1].contains("CS_LOGIN") || helpers[1].contains("CSGetUserInfoMsg") || helpers[1].contains("MsgBase"));

		// A helper that cannot be written fails the run instead of reporting success.
		String missing = new File(tmp.getRoot(), "missing").getPath();
		assertThrows(RuntimeException.class, () -> MsgUtilGenerator.main(new String[] { "cs", new File(tmp.getRoot(), "in").getPath(), missing }));
	}
}
