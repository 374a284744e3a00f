/*
 * Tests ClassNode against a Pellet reasoner built over an ontology holding only declarations, so
 * any entailment it reports comes from the logic of the expressions alone. One test checks that
 * simplification and the constructor's rewriting give the expected normal forms. The other two
 * compute the ancestors and offsprings of a fixed set of expressions and confirm that the reasoner
 * entails each computed subclass relation. Each test creates its own reasoner and sets the shared
 * static cardinality limit to 2, and both are undone after the test.
 */
package debug.concise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.clarkparsia.owlapiv3.OWL;
import com.clarkparsia.pellet.owlapiv3.PelletReasoner;
import com.clarkparsia.pellet.owlapiv3.PelletReasonerFactory;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;

public class ClassNodeTest {

	private static final String NS = "http://localhost/classnode.owl#";
	private final OWLClass a = OWL.Class(NS + "A");
	private final OWLClass b = OWL.Class(NS + "B");
	private final OWLObjectProperty r = OWL.ObjectProperty(NS + "r");
	private final OWLDataProperty d = OWL.DataProperty(NS + "d");
	private final OWLNamedIndividual i = OWL.Individual(NS + "i");

	private PelletReasoner rs;

	@Before
	public void setUp() {
		// Without any logical axioms, every subclass check below can hold only by the meaning of
		// the constructors themselves.
		rs = PelletReasonerFactory.getInstance().createReasoner(OWL.Ontology(OWL.declaration(a),
				OWL.declaration(b), OWL.declaration(r), OWL.declaration(d), OWL.declaration(i)));
		ClassNode.setMaxCardinality(2);
	}

	@After
	public void tearDown() {
		rs.dispose();
		// The cardinality limit is static and shared by every ClassNode, so it is set back to 1
		// here, where later tests expect it.
		ClassNode.setMaxCardinality(1);
	}

	private List<OWLClassExpression> expressions() {
		// The list covers each constructor kind ClassNode handles: intersection, union,
		// complement, existential, universal, qualified min and max, data cardinalities and
		// hasValue.
		return Arrays.<OWLClassExpression>asList(OWL.and(a, b), OWL.or(a, OWL.some(r, b)), OWL.not(a), OWL.some(r, OWL.and(a, b)),
				OWL.all(r, OWL.or(a, b)), OWL.min(r, 2, a), OWL.max(r, 1, a), OWL.max(d, 0), OWL.min(d, 2),
				OWL.value(r, i));
	}

	@Test
	public void simplify() {
		assertEquals(OWL.Nothing, ClassNode.simplify(OWL.and(a, OWL.Nothing)));
		assertEquals(OWL.Thing, ClassNode.simplify(OWL.or(a, OWL.Thing)));
		assertEquals(OWL.and(a, b), ClassNode.simplify(OWL.and(a, OWL.and(b, OWL.Thing))));
		assertEquals(OWL.or(a, b, OWL.some(r, a)), ClassNode.simplify(OWL.or(a, OWL.and(OWL.Thing, OWL.or(b, OWL.some(r, a))))));
		// An exact cardinality is split into its min and max halves with the same count and
		// filler.
		assertEquals(OWL.and(OWL.min(r, 2, a), OWL.max(r, 2, a)), ClassNode.simplify(OWL.exactly(r, 2, a)));
		// No successor can lie in Nothing, so "at most one such successor" holds for everything
		// and becomes Thing.
		assertEquals(OWL.Thing, ClassNode.simplify(OWL.max(r, 1, OWL.Nothing)));
		// The constructor itself pushes the negation inward: not(not A or B) becomes A and not B.
		assertEquals(OWL.and(a, OWL.not(b)), new ClassNode(OWL.not(OWL.or(OWL.not(a), b))).getExpression());
	}

	@Test
	public void everyAncestorIsEntailedAbove() {
		for (OWLClassExpression expr : expressions()) {
			ClassNode node = new ClassNode(expr);
			node.computeAncestors(rs);
			for (ClassNode ancestor : node.getAncestors())
				assertTrue(expr + " below " + ancestor.getExpression(),
						rs.isEntailed(OWL.subClassOf(expr, ancestor.getExpression())));
		}
		ClassNode node = new ClassNode(OWL.max(d, 0));
		node.computeAncestors(rs);
		// Having no d value implies having at most two, so max(d,2) must be found among the
		// ancestors up to equivalence; max(d,2) and max(d,1) must not count as equivalent.
		assertTrue(ClassNode.logicalContains(node.getAncestors(), new ClassNode(OWL.max(d, 2)), rs));
		assertFalse(new ClassNode(OWL.max(d, 2)).logicalEquals(OWL.max(d, 1), rs));
	}

	@Test
	public void everyOffspringIsEntailedBelow() {
		for (OWLClassExpression expr : expressions()) {
			ClassNode node = new ClassNode(expr);
			node.computeOffsprings(rs);
			for (ClassNode offspring : node.getOffsprings())
				assertTrue(offspring.getExpression() + " below " + expr,
						rs.isEntailed(OWL.subClassOf(offspring.getExpression(), expr)));
		}
		ClassNode node = new ClassNode(OWL.max(r, 1, a));
		node.computeOffsprings(rs);
		// Having no r-successor at all implies at most one r-successor in A, so max(r,0,Thing)
		// must appear among the offsprings.
		assertTrue(ClassNode.logicalContains(node.getOffsprings(), new ClassNode(OWL.max(r, 0, OWL.Thing)), rs));
	}
}
