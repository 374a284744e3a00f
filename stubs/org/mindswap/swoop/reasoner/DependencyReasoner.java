package org.mindswap.swoop.reasoner;

import com.clarkparsia.owlapiv3.OWL;
import com.clarkparsia.pellet.owlapiv3.PelletReasoner;
import com.clarkparsia.pellet.owlapiv3.PelletReasonerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.ClassExpressionType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLObjectCardinalityRestriction;
import org.semanticweb.owlapi.model.OWLObjectExactCardinality;
import org.semanticweb.owlapi.model.OWLObjectMinCardinality;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

/**
 * Stand-in for the outside DependencyReasoner of an ontology editor's reasoner package, which no
 * registry serves for OWL API 3. It is written from its one caller, the -root strategy of
 * AutoFineGrainedRepair, and finds the root unsatisfiable classes: those whose unsatisfiability
 * does not come from another unsatisfiable class.
 */
public class DependencyReasoner {

	public Set<OWLClass> rootClasses;

	private Set<OWLOntology> ontologies;

	private Set<OWLClass> unsatClasses;

	//for each unsatisfiable class, the other unsatisfiable classes its told axioms make it depend on
	private Map<OWLClass, Set<OWLClass>> dependencies;

	public DependencyReasoner(Set<OWLOntology> ontologies, OWLOntology ontology, Set<OWLClass> unsatClasses) {
		this.ontologies = ontologies;
		this.unsatClasses = unsatClasses;
	}

	public void findDependencies() {
		dependencies = new HashMap<OWLClass, Set<OWLClass>>();
		for (OWLClass unsat : unsatClasses) {
			Set<OWLClass> deps = new HashSet<OWLClass>();
			for (OWLOntology ont : ontologies) {
				for (OWLSubClassOfAxiom axiom : ont.getSubClassAxiomsForSubClass(unsat))
					collect(axiom.getSuperClass(), deps);
				for (OWLEquivalentClassesAxiom axiom : ont.getEquivalentClassesAxioms(unsat))
					for (OWLClassExpression expr : axiom.getClassExpressions())
						collect(expr, deps);
			}
			deps.remove(unsat);
			dependencies.put(unsat, deps);
		}
	}

	// An unsatisfiable operand of an intersection, or filler of a restriction that needs a
	// successor, makes the whole expression unsatisfiable.
	private void collect(OWLClassExpression expr, Set<OWLClass> deps) {
		if (!expr.isAnonymous()) {
			if (unsatClasses.contains(expr))
				deps.add(expr.asOWLClass());
		} else if (expr.getClassExpressionType() == ClassExpressionType.OBJECT_INTERSECTION_OF) {
			for (OWLClassExpression conjunct : expr.asConjunctSet())
				collect(conjunct, deps);
		} else if (expr instanceof OWLObjectSomeValuesFrom) {
			collect(((OWLObjectSomeValuesFrom) expr).getFiller(), deps);
		} else if ((expr instanceof OWLObjectMinCardinality || expr instanceof OWLObjectExactCardinality)
				&& ((OWLObjectCardinalityRestriction) expr).getCardinality() >= 1) {
			collect(((OWLObjectCardinalityRestriction) expr).getFiller(), deps);
		}
	}

	/**
	 * Keeps the classes every dependency of which leads back to them: those with no dependency and
	 * the members of a cycle that depends on nothing outside it.
	 */
	public void mutualToRoot() {
		Map<OWLClass, Set<OWLClass>> reached = new HashMap<OWLClass, Set<OWLClass>>();
		for (OWLClass unsat : unsatClasses) {
			Set<OWLClass> reach = new HashSet<OWLClass>();
			reach(unsat, reach);
			reached.put(unsat, reach);
		}
		rootClasses = new HashSet<OWLClass>();
		for (OWLClass unsat : unsatClasses) {
			boolean isRoot = true;
			for (OWLClass dep : reached.get(unsat))
				if (!reached.get(dep).contains(unsat)) {
					isRoot = false;
					break;
				}
			if (isRoot) rootClasses.add(unsat);
		}
	}

	private void reach(OWLClass unsat, Set<OWLClass> reach) {
		for (OWLClass dep : dependencies.get(unsat))
			if (reach.add(dep))
				reach(dep, reach);
	}

	/**
	 * Drops a root that an approximation without negation shows to be satisfiable and strictly
	 * below another root, since it then depends on that root through reasoning.
	 */
	public void infDepOntApprox() throws OWLOntologyCreationException {
		Set<OWLAxiom> approx = new HashSet<OWLAxiom>();
		for (OWLOntology ont : ontologies)
			for (OWLAxiom axiom : ont.getAxioms()) {
				if (axiom.isOfType(AxiomType.DISJOINT_CLASSES, AxiomType.DISJOINT_UNION))
					continue;
				boolean negated = false;
				for (OWLClassExpression expr : axiom.getNestedClassExpressions())
					if (expr.getClassExpressionType() == ClassExpressionType.OBJECT_COMPLEMENT_OF)
						negated = true;
				if (!negated) approx.add(axiom);
			}
		PelletReasoner rs = PelletReasonerFactory.getInstance().createReasoner(
				OWLManager.createOWLOntologyManager().createOntology(approx));
		Set<OWLClass> roots = new HashSet<OWLClass>(rootClasses);
		for (OWLClass root : roots) {
			if (!rs.isSatisfiable(root))
				continue;
			for (OWLClass other : roots)
				if (!other.equals(root) && rs.isEntailed(OWL.subClassOf(root, other))
						&& !rs.isEntailed(OWL.subClassOf(other, root))) {
					rootClasses.remove(root);
					break;
				}
		}
		rs.dispose();
	}
}
