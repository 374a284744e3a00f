/*
 * Drives AutoFineGrainedRepair through its main method and checks the progress lines it prints,
 * which begin with '%'. Each test captures standard output, runs one option set on the bundled
 * penguins example or on a small ontology written to a temporary file, and searches the text for
 * counts of axioms, unsatisfiable classes, modules, MUSes and diagnoses. A shared helper requires
 * the run to end with no unsatisfiable class left and no line marked "(PROBLEM)".
 */
package debug.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutoFineGrainedRepairTest {

	private static final String EXAMPLE = "examples/penguins.owl";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Output is read as UTF-8 on both ends, and System.out is restored in the finally block even
	 * if main throws, so later tests still print to the console.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			AutoFineGrainedRepair.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	private static void assertRepaired(String output) {
		assertTrue(output, output.contains("%Found 0 unsatisfiable concept names"));
		assertTrue(output, output.contains("%Repaired the ontology in"));
		assertFalse(output, output.contains("(PROBLEM)"));
	}

	@Test
	public void usageWithoutArgument() throws Exception {
		// With no arguments main prints only a usage text, which must be exactly four lines
		// whatever the line-break style.
		String[] lines = run().split("\\R");
		assertEquals(4, lines.length);
		assertTrue(lines[0].startsWith("Usage"));
	}

	@Test
	public void defaultRepairsOneClassPerRoundAndDropsAssertions() throws Exception {
		String output = run(EXAMPLE);
		// the example has 12 logical axioms, one of them a class assertion
		assertTrue(output, output.contains("%Loaded a TBox with 11 axioms"));
		assertTrue(output, output.contains("%Found 5 unsatisfiable concept names"));
		// By default each round targets a single class, so a module for all five at once must
		// never be reported.
		assertFalse(output, output.contains("%Computed the module for 5"));
		assertTrue(output, output.contains("%Computed the module for 1 unsatisfiable concept name(s)"));
		assertRepaired(output);
	}

	@Test
	public void onceTargetsAllUnsatisfiableClasses() throws Exception {
		String output = run(EXAMPLE, "-once");
		assertTrue(output, output.contains("%Computed the module for 5 unsatisfiable concept name(s)"));
		assertRepaired(output);
	}

	@Test
	public void rootTargetsTheRootClasses() throws Exception {
		String output = run(EXAMPLE, "-root");
		// Of the five unsatisfiable classes, only two are expected to be roots whose
		// unsatisfiability does not come from another unsatisfiable class.
		assertTrue(output, output.contains("%Computed 2 root unsatisfiable concept name(s)"));
		assertTrue(output, output.contains("%Computed the module for 2 unsatisfiable concept name(s)"));
		assertRepaired(output);
	}

	@Test
	public void r2AppliesTheSecondDiagnosis() throws Exception {
		String output = run(EXAMPLE, "-r2");
		// Only the second diagnosis is needed, so the search must stop before a third is reported.
		assertTrue(output, output.contains("%Found diagnosis #2"));
		assertFalse(output, output.contains("%Found diagnosis #3"));
		assertRepaired(output);
	}

	@Test
	public void maxCardinalityVariantsDoNotDragInnocentAxioms() throws Exception {
		File file = folder.newFile("three.owl");
		// X clashes through the first two axioms alone (no r-successor in A, yet one is required);
		// the third axiom is innocent, so exactly one MUS of two axioms and a one-axiom diagnosis
		// are expected.
		Files.write(file.toPath(), ("Prefix(:=<http://localhost/three.owl#>)\n"
				+ "Ontology(<http://localhost/three.owl>\n"
				+ "SubClassOf(:X ObjectMaxCardinality(0 :r :A))\n"
				+ "SubClassOf(:X ObjectSomeValuesFrom(:r :A))\n"
				+ "SubClassOf(:X ObjectSomeValuesFrom(:r :B))\n)\n").getBytes(StandardCharsets.UTF_8));
		String output = run(file.getPath());
		assertTrue(output, output.contains("%Found MUS #1 (2 axioms"));
		assertFalse(output, output.contains("%Found MUS #2"));
		assertTrue(output, output.contains("%Found diagnosis #1 (1 axioms"));
		assertRepaired(output);
	}
}
