/*
 * Repairs an OWL ontology step by step: each round classifies it, picks target unsatisfiable
 * classes, and replaces some of their module's class axioms with weaker subClassOf axioms. In
 * main, the candidate axioms are split into subClassOf parts and widened with weaker variants.
 * Their entailment hierarchy comes from classifying fresh classes, one per candidate, and is
 * stored in the shared nodes array. constructConflicts then runs a depth-first hitting-set search,
 * getting new conflicts from computeConflict, until applyNumber diagnoses exist. The last
 * diagnosis found decides which original axioms are rewritten. All state is static and shared, and
 * the absent array is reused as scratch by several methods, so each of them refills it before
 * reading it.
 */
package debug.module;

import aterm.ATermAppl;

import com.clarkparsia.modularity.ModularityUtils;
import com.clarkparsia.owlapiv3.OWL;
import com.clarkparsia.pellet.owlapiv3.PelletReasoner;
import com.clarkparsia.pellet.owlapiv3.PelletReasonerFactory;

import debug.concise.ClassNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mindswap.pellet.taxonomy.Taxonomy;
import org.mindswap.pellet.utils.FileUtils;
import org.mindswap.swoop.reasoner.DependencyReasoner;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAxiom;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom;
import org.semanticweb.owlapi.model.OWLDisjointUnionAxiom;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLIndividualAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;

import uk.ac.manchester.cs.owlapi.modularity.ModuleType;

/**
 * Runs as a command-line tool; every member is static, so only one repair can run at a time in a
 * JVM.
 */
public class AutoFineGrainedRepair {

	/**
	 * A node of the candidate-axiom hierarchy; after the sort in main, a node's rank equals its
	 * position in nodes and in absent.
	 */
	private static class AxiomNode implements Comparable<AxiomNode> {
		
		/* ranks give the topological ordering of the axioms in the hierarchy
		 * computed over their defining classes
		 */
		int rank;
		
		OWLSubClassOfAxiom axiom; 
		
		/**
		 * Filled from the taxonomy supers of the node's fresh class, plus its equivalents.
		 */
		Set<AxiomNode> offsprings = null; //weaker axioms, entailed by this axiom
		
		Set<AxiomNode> ancestors = null; //stronger axioms, entailing this axiom
		
		/**
		 * Both sets start empty; main fills them only after classification.
		 */
		public AxiomNode(OWLSubClassOfAxiom axiom) {
			this.axiom = axiom;
			this.rank = 0;
			this.offsprings = new HashSet<AxiomNode>();
			this.ancestors = new HashSet<AxiomNode>();
		}

		@Override
		public int compareTo(AxiomNode node) {
			// Ranks are small non-negative counts, so the subtraction cannot overflow; nodes of
			// equal rank compare as equal.
			return rank - node.rank;
		}
		
	}
	
	/*
	 * prefix of names of fresh classes, each defined as the disjunction of
	 * the negated subclass and the superclass of one candidate axiom
	 */
	public static String NEW_CLASS_PREFIX = "http://localhost/test.owl#NC";

	/**
	 * Cut from fresh class names to recover the axiom index, for example NEW_CLASS_PREFIX + "12"
	 * gives 12.
	 */
	public static int PREFIX_LENGTH = NEW_CLASS_PREFIX.length();
	
	/**
	 * Every temporary ontology is created through this manager and must be removed from it after
	 * use, or later createOntology calls would collect leftovers.
	 */
	private static OWLOntologyManager manager;
	
	//module axioms that are neither split nor removed during the repair
	private static Set<OWLAxiom> fixedAxioms;
	
	/*
	 * components of filtered axioms possibly leading to unsatisfiable target unsatisfiable concept names
	 */
	private static AxiomNode[] nodes;
	
	//target unsatisfiable concept names
	private static OWLClass[] targetClasses;
	
	//MUSes w.r.t. target unsatisfiable concept names, where each conflict is maintained in an increasing order
	private static List<List<Integer>> conflicts;

	//diagnoses found so far, each kept in an increasing order
	private static List<int[]> diagnoses;
	
	/**
	 * Indexed by node rank; it marks nodes left out of the current test and is overwritten by
	 * constructConflicts, computeConflict and the final rewrite in main.
	 */
	private static boolean[] absent;
	
	private static long startTime;
	
	//the total number of times to call satisfiability checkings
	private static int numTests;

	// the number of diagnoses expected
	private static int applyNumber;
	
	/**
	 * Args hold the ontology path first, then options; an unparsable -rNUM throws
	 * NumberFormatException.
	 */
	public static void main(String[] args) throws OWLOntologyCreationException {
		if (args.length < 1) {
			System.out.println("Usage java debug.module.AutoFineGrainedRepair <OWL file> [-root|-once] [-rNUM]");
			System.out.println("-root: using the root-based strategy other than the default one-by-one strategy");
			System.out.println("-once: using the once strategy other than the default one-by-one strategy");
			System.out.println("-rNUM: using the NUMth fine-grained repair to revise the ontology");
			return;
		}
		applyNumber = 1;
		boolean rootStrategy = false;
		boolean onceStrategy = false;
		// The exact -root and -once checks must come before the "-r" prefix test, since "-root"
		// also starts with "-r".
		for (int i = 1; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-root")) rootStrategy = true;
			else if (args[i].equalsIgnoreCase("-once")) onceStrategy = true;
			else if (args[i].startsWith("-r")) applyNumber = Integer.parseInt(args[i].substring(2));
		}
		
		startTime = System.currentTimeMillis();
		manager = OWLManager.createOWLOntologyManager();
		manager.setSilentMissingImportsHandling(true);
		String uri = FileUtils.getFileURI(args[0]);
		OWLOntology ontology = manager.loadOntologyFromOntologyDocument(IRI.create(uri));
		// ABox axioms are removed for good, so the repaired ontology that results has no
		// individuals.
		Set<OWLAxiom> individualAxioms = new HashSet<OWLAxiom>();
		for (OWLAxiom axiom : ontology.getAxioms())
			if (axiom instanceof OWLIndividualAxiom)
				individualAxioms.add(axiom);
		manager.removeAxioms(ontology, individualAxioms);
		
		// The doubled percent signs print a literal percent, marking log lines apart from the bare
		// "round,time" lines.
		System.out.printf("%%Loaded a TBox with %d axioms (%d concept, %d roles) in %dms%n", 
				ontology.getLogicalAxiomCount(),
				ontology.getClassesInSignature().size(),
				ontology.getObjectPropertiesInSignature().size() + ontology.getDataPropertiesInSignature().size(),
				System.currentTimeMillis() - startTime);
		int round = 0;
		// Each pass repairs only the current targets and then reclassifies; the loop ends when
		// nothing is unsatisfiable, or returns from main when no diagnosis is found.
		while (true) {
			System.out.printf("%d,%d%n", round++, System.currentTimeMillis() - startTime);
			//start to classify and then select unsatisfiable concept names
			PelletReasoner rs = PelletReasonerFactory.getInstance().createNonBufferingReasoner(ontology);
	
			// The bottom class itself is excluded, so an ontology with only owl:Nothing empty
			// counts as repaired.
			Set<OWLClass> unsatClasses = rs.getUnsatisfiableClasses().getEntitiesMinusBottom();
			rs.dispose();
	
			System.out.printf("%%Found %d unsatisfiable concept names%n", unsatClasses.size());
			if (unsatClasses.size() == 0) {
				System.out.printf("%%Repaired the ontology in %dms%n", 
						System.currentTimeMillis() - startTime);
				break;
			}
			
			// Root strategy targets the root classes from DependencyReasoner, once targets every
			// unsatisfiable class, and the default targets just the first class that the set's
			// iterator yields.
			if (rootStrategy) {
				DependencyReasoner depFinder = new DependencyReasoner(manager.getOntologies(), ontology, unsatClasses);
		    	depFinder.findDependencies();
		    	depFinder.mutualToRoot();
		    	depFinder.infDepOntApprox();
		    	System.out.printf("%%Computed %d root unsatisfiable concept name(s) in %dms%n", 
		    			depFinder.rootClasses.size(), System.currentTimeMillis() - startTime);
		    	targetClasses = depFinder.rootClasses.toArray(new OWLClass[depFinder.rootClasses.size()]);
			} else if (onceStrategy) {
		    	targetClasses = new OWLClass[unsatClasses.size()];
		    	int k = 0;
		    	for (OWLClass unsat : unsatClasses) targetClasses[k++] = unsat;
			} else {
		    	targetClasses = new OWLClass[1];
		    	for (OWLClass unsat : unsatClasses) {
		    		targetClasses[0] = unsat;
		    		break;
		    	}
			}
	
	    	// A bottom-locality module keeps the entailments over the target's signature, so each
	    	// target stays unsatisfiable inside the union of modules.
	    	Set<OWLAxiom> module = new HashSet<OWLAxiom>();
	    	for (OWLEntity unsat : targetClasses) {
	    		module.addAll(ModularityUtils.extractModule(Collections.singleton(ontology), 
	    				Collections.singleton(unsat), ModuleType.BOT));
	    	}
	    	System.out.printf("%%Computed the module for %d unsatisfiable concept name(s) in %dms%n", 
	    			targetClasses.length, System.currentTimeMillis() - startTime);
	
			// Only class axioms and property domain and range axioms can be split or weakened;
			// every other module axiom goes to fixedAxioms and is kept in every test.
			fixedAxioms = new HashSet<OWLAxiom>();
			Set<OWLAxiom> classAxioms = new HashSet<OWLAxiom>();
			for (OWLAxiom axiom : module) {
				if (axiom instanceof OWLClassAxiom) {
					classAxioms.add(axiom);
				} else if (axiom instanceof OWLObjectPropertyDomainAxiom) {
					classAxioms.add(axiom);
				} else if (axiom instanceof OWLObjectPropertyRangeAxiom) {
					classAxioms.add(axiom);
				} else if (axiom instanceof OWLDataPropertyDomainAxiom) {
					classAxioms.add(axiom);
				} else
					fixedAxioms.add(axiom);
			}
			// The non-buffering reasoner over the fixed axioms judges tautology in isWeakest and
			// ClassNode, and it later sees the fresh class definitions added to tempOnto.
			OWLOntology tempOnto = manager.createOntology(fixedAxioms);
			rs = PelletReasonerFactory.getInstance().createNonBufferingReasoner(tempOnto);
	
	    	List<OWLAxiom> orgAxioms = new ArrayList<OWLAxiom>(classAxioms);
	    	// splitAxiomSets[k] keeps the parts that came from orgAxioms.get(k), so the final
	    	// rewrite can map diagnosis nodes back to their original axiom.
	    	Set<OWLSubClassOfAxiom>[] splitAxiomSets = new HashSet[orgAxioms.size()];
	    	Set<OWLSubClassOfAxiom> axioms = new HashSet<OWLSubClassOfAxiom>();
	    	// Only used in the printed total; it grows for each original axiom that splits into
	    	// several parts or adds no new part to the shared set.
	    	int numExtraAxioms = 1;
	    	for (int k = 0; k < orgAxioms.size(); k++) {
	    		splitAxiomSets[k] = new HashSet<OWLSubClassOfAxiom>();
	    		OWLAxiom axiom = orgAxioms.get(k);
	    		int count = axioms.size();
	    		// Parts judged weakest are dropped, since the fixed axioms already entail them and
	    		// removing them could not change satisfiability.
	    		if (axiom instanceof OWLSubClassOfAxiom) {
	    			for (OWLSubClassOfAxiom ax : computeSplitAxioms((OWLSubClassOfAxiom) axiom))
	    				if (!isWeakest(ax, rs)) {
	    					splitAxiomSets[k].add(ax);
	    					axioms.add(ax);
	    				}
	    		} else if (axiom instanceof OWLEquivalentClassesAxiom) {
	    			// Each unordered pair of expressions yields both inclusion directions, so n
	    			// expressions give n(n-1) axioms before splitting.
	    			List<OWLClassExpression> exprs = ((OWLEquivalentClassesAxiom) axiom).getClassExpressionsAsList();
	    			for (int i = 0; i < exprs.size() - 1; i++)
	    				for (int j = i + 1; j < exprs.size(); j++) {
	    					for (OWLSubClassOfAxiom ax : computeSplitAxioms(OWL.subClassOf(exprs.get(i), exprs.get(j))))
	    						if (!isWeakest(ax, rs)) {
	    	    					splitAxiomSets[k].add(ax);
	    	    					axioms.add(ax);
	    						}
	    					for (OWLSubClassOfAxiom ax : computeSplitAxioms(OWL.subClassOf(exprs.get(j), exprs.get(i))))
	    						if (!isWeakest(ax, rs)) {
	    	    					splitAxiomSets[k].add(ax);
	    	    					axioms.add(ax);
	    						}
	    				}
	    		} else if (axiom instanceof OWLDisjointClassesAxiom) {
	    			// Each pair Ei, Ej becomes Ei subClassOf the NNF complement of Ej; one
	    			// direction is enough because the reverse is equivalent.
	    			List<OWLClassExpression> exprs = ((OWLDisjointClassesAxiom) axiom).getClassExpressionsAsList();
	    			for (int i = 0; i < exprs.size() - 1; i++)
	    				for (int j = i + 1; j < exprs.size(); j++) {
	    					for (OWLSubClassOfAxiom ax : computeSplitAxioms(OWL.subClassOf(exprs.get(i), exprs.get(j).getComplementNNF())))
	    						if (!isWeakest(ax, rs)) {
	    	    					splitAxiomSets[k].add(ax);
	    	    					axioms.add(ax);
	    						}
	    				}
	    		} else if (axiom instanceof OWLDisjointUnionAxiom) {
	    			// A disjoint union is handled as its disjointness part plus its equivalence
	    			// part, split the same way as above.
	    			OWLDisjointClassesAxiom ax1 = ((OWLDisjointUnionAxiom) axiom).getOWLDisjointClassesAxiom();
	    			List<OWLClassExpression> exprs = ax1.getClassExpressionsAsList();
	    			for (int i = 0; i < exprs.size() - 1; i++)
	    				for (int j = i + 1; j < exprs.size(); j++) {
	    					for (OWLSubClassOfAxiom ax : computeSplitAxioms(OWL.subClassOf(exprs.get(i), exprs.get(j).getComplementNNF())))
	    						if (!isWeakest(ax, rs)) {
	    	    					splitAxiomSets[k].add(ax);
	    	    					axioms.add(ax);
	    						}
	    				}
	    			OWLEquivalentClassesAxiom ax2 = ((OWLDisjointUnionAxiom) axiom).getOWLEquivalentClassesAxiom();
	    			exprs = ax2.getClassExpressionsAsList();
	    			for (int i = 0; i < exprs.size() - 1; i++)
	    				for (int j = i + 1; j < exprs.size(); j++) {
	    					for (OWLSubClassOfAxiom ax : computeSplitAxioms(OWL.subClassOf(exprs.get(i), exprs.get(j))))
	    						if (!isWeakest(ax, rs)) {
	    	    					splitAxiomSets[k].add(ax);
	    	    					axioms.add(ax);
	    						}
	    					for (OWLSubClassOfAxiom ax : computeSplitAxioms(OWL.subClassOf(exprs.get(j), exprs.get(i))))
	    						if (!isWeakest(ax, rs)) {
	    	    					splitAxiomSets[k].add(ax);
	    	    					axioms.add(ax);
	    						}
	    				}
	    		} else if (axiom instanceof OWLObjectPropertyDomainAxiom) {
	    			OWLObjectPropertyExpression op = ((OWLObjectPropertyDomainAxiom) axiom).getProperty();
	    			OWLClassExpression domain = ((OWLObjectPropertyDomainAxiom) axiom).getDomain();
	    			// A domain axiom is the inclusion "some op Thing subClassOf domain"; it is not
	    			// split further.
	    			OWLSubClassOfAxiom ax = OWL.subClassOf(OWL.some(op, OWL.Thing), domain);
	    			if (!isWeakest(ax, rs))	{
	    				splitAxiomSets[k].add(ax);
	    				axioms.add(ax);
	    			} 
	    		} else if (axiom instanceof OWLObjectPropertyRangeAxiom) {
	    			OWLObjectPropertyExpression op = ((OWLObjectPropertyRangeAxiom) axiom).getProperty();
	    			OWLClassExpression range = ((OWLObjectPropertyRangeAxiom) axiom).getRange();
	    			// A range axiom is written through the inverse property: "some inverse(op)
	    			// Thing subClassOf range".
	    			OWLSubClassOfAxiom ax = OWL.subClassOf(OWL.some(OWL.inverse(op), OWL.Thing), range);
	    			if (!isWeakest(ax, rs))	{
	    				splitAxiomSets[k].add(ax);
	    				axioms.add(ax);
	    			}
	    		} else if (axiom instanceof OWLDataPropertyDomainAxiom) {
	    			OWLDataPropertyExpression dp = ((OWLDataPropertyDomainAxiom) axiom).getProperty();
	    			OWLClassExpression domain = ((OWLDataPropertyDomainAxiom) axiom).getDomain();
	    			// A data domain uses existential restriction to the top datatype, the data
	    			// counterpart of the object case.
	    			OWLSubClassOfAxiom ax = OWL.subClassOf(OWL.some(dp, manager.getOWLDataFactory().getTopDatatype()), domain);
	    			if (!isWeakest(ax, rs))	{
	    				splitAxiomSets[k].add(ax);
	    				axioms.add(ax);
	    			}
	    		}
	    		// Compares with count so that parts already produced by an earlier axiom are not
	    		// counted again.
	    		if (splitAxiomSets[k].size() > 1 || axioms.size() == count)
	    			numExtraAxioms++;
	    	}
	
	    	// add weaker variants by specializing the subclass and generalizing the superclass
	    	List<OWLSubClassOfAxiom> axiomList = new ArrayList<OWLSubClassOfAxiom>(axioms);
	    	// Iterates a snapshot, since the loop adds to axioms; variants are not put in
	    	// splitAxiomSets and can reach the ontology only as offsprings in the final rewrite.
	    	for (OWLSubClassOfAxiom axiom : axiomList) {
				ClassNode supNode = new ClassNode(axiom.getSuperClass());
				supNode.computeAncestors(rs);
	    		// A superclass widened to Thing, or a subclass narrowed to Nothing, would give a
	    		// tautology, so those nodes are skipped.
	    		for (ClassNode ancestor : supNode.getAncestors()) {
	    			if (ancestor.equals(ClassNode.OWLThing))
	    				continue;
	    			OWLSubClassOfAxiom ax =	OWL.subClassOf(axiom.getSubClass(), ancestor.getExpression());
			    	axioms.add(ax);
	    		}
	    		ClassNode subNode = new ClassNode(axiom.getSubClass());
				subNode.computeOffsprings(rs);
	    		for (ClassNode offspring : subNode.getOffsprings()) {
	    			if (offspring.equals(ClassNode.OWLNothing))
	    				continue;
	    			OWLSubClassOfAxiom ax = OWL.subClassOf(offspring.getExpression(), axiom.getSuperClass());
			    	axioms.add(ax);
	    		}
	    		// Pairs every narrowed subclass with every widened superclass; for 2 ancestors and
	    		// 3 offsprings this adds up to 6 more axioms.
	    		for (ClassNode ancestor : supNode.getAncestors()) {
	    			if (ancestor.equals(ClassNode.OWLThing)) 
	    				continue;
	    			for (ClassNode offspring : subNode.getOffsprings()) {
	        			if (offspring.equals(ClassNode.OWLNothing))
	        				continue;
	    				OWLSubClassOfAxiom ax =	OWL.subClassOf(offspring.getExpression(), ancestor.getExpression());
				    	axioms.add(ax);
	    			}
	    		}
			}
	    	System.out.printf("%%Generated %d subClassOf axioms in %dms%n", 
	    			axioms.size(), System.currentTimeMillis() - startTime);
	    	
	    	// compute the hierarchy for all possible axioms (this is a helping structure for the process)
	    	axiomList = new ArrayList<OWLSubClassOfAxiom>(axioms);
	    	// Fresh class NC i is defined as not-sub or sup; if NC a is subsumed by NC b, then
	    	// axiom a entails axiom b, so subclasses of a fresh class are its stronger axioms.
	    	for (int i = 0; i < axiomList.size(); i++) {
	    		OWLSubClassOfAxiom ax = axiomList.get(i);
	    		OWLClass c = OWL.Class(NEW_CLASS_PREFIX + i);
	    		OWLClassExpression expr = OWL.or(
	    				ax.getSubClass().getComplementNNF(), ax.getSuperClass());
	    		OWLEquivalentClassesAxiom defAxiom = OWL.equivalentClasses(c, expr);
	    		manager.addAxiom(tempOnto, defAxiom);
	    	}
	    	// Classifies through the underlying knowledge base so the taxonomy holds the fresh
	    	// definitions added after the reasoner was made.
	    	rs.getKB().classify();
	    	
	    	nodes = new AxiomNode[axiomList.size()];
	    	for (int i = 0; i < axiomList.size(); i++)
	    		nodes[i] = new AxiomNode(axiomList.get(i));
	    	Taxonomy<ATermAppl> taxonomy = rs.getKB().getTaxonomy();
	    	// Ranks follow this topological order, so an axiom and one it entails never get ranks
	    	// against the hierarchy.
	    	List<ATermAppl> sortedTerms = taxonomy.topologocialSort(true);
	    	
	    	// compute the topological ordering
	    	int rank = 0;
	    	// Ranks start at 1 and count only fresh classes; a node absent from the sort keeps
	    	// rank 0 and sorts first.
	    	for (ATermAppl term : sortedTerms)
	    		if (term.getName().startsWith(NEW_CLASS_PREFIX)) {
		    		AxiomNode node = nodes[Integer.parseInt(term.getName().substring(PREFIX_LENGTH))];
		    		rank++;
		    		node.rank = rank;
	    		}
	    	
	    	for (ATermAppl term : sortedTerms)
	    		if (term.getName().startsWith(NEW_CLASS_PREFIX)) {
		    		int index = Integer.parseInt(term.getName().substring(PREFIX_LENGTH));
		    		// Taxonomy subclasses of NC i are stronger axioms, stored as ancestors;
		    		// superclasses at 369 are weaker ones, stored as offsprings.
		    		for (ATermAppl aterm : taxonomy.getFlattenedSubs(term, false)) {	
		    			if (aterm.getName().startsWith(NEW_CLASS_PREFIX)) {
		    				int aindex = Integer.parseInt(aterm.getName().substring(PREFIX_LENGTH));
		    				nodes[index].ancestors.add(nodes[aindex]);
		    			}
		    		}
		    		for (ATermAppl oterm : taxonomy.getFlattenedSupers(term, false)) {
		    			if (oterm.getName().startsWith(NEW_CLASS_PREFIX)) {
		    				int oindex = Integer.parseInt(oterm.getName().substring(PREFIX_LENGTH));
		    				nodes[index].offsprings.add(nodes[oindex]);
		    			}
		    		}
		    		// Equivalent axioms entail each other, so each is recorded as both ancestor
		    		// and offspring of the other.
		    		for (ATermAppl aterm : taxonomy.getAllEquivalents(term)) {
		    			if (aterm != term && aterm.getName().startsWith(NEW_CLASS_PREFIX)) {
		    				int aindex = Integer.parseInt(aterm.getName().substring(PREFIX_LENGTH));
		    				nodes[index].ancestors.add(nodes[aindex]);
		    				nodes[index].offsprings.add(nodes[aindex]);
		    			}
		    		}
	    		}
	    	
	    	// After sorting, rank is reset to the array position, which later code uses directly
	    	// as an index into nodes and absent.
	    	Arrays.sort(nodes);
	    	for (int i = 0; i < nodes.length; i++)
	    		nodes[i].rank = i;
	    	
	    	// Dropping tempOnto means the fresh NC classes never reach the repaired ontology.
	    	rs.dispose();
	    	manager.removeOntology(tempOnto);
	    	System.out.printf("%%Computed the hierarchy for %d axioms in %dms (other %d axioms fixed)%n", 
	    			axioms.size() + numExtraAxioms, System.currentTimeMillis() - startTime, 
	    			fixedAxioms.size());
	    	
	    	// The search starts with an empty hitting set and a null crit, which
	    	// constructConflicts treats as its first call.
	    	numTests = 0;
	    	conflicts = new ArrayList<List<Integer>>();
	    	diagnoses = new ArrayList<int[]>(applyNumber);
	    	//the set of absent element of these removed axioms w.r.t. conflict searching at the moment
	    	absent = new boolean[nodes.length];
	    	constructConflicts(0, new ArrayList<Integer>(), null);
	    	
	    	// With no diagnosis, the ontology cannot be rewritten this round, so the program stops
	    	// instead of looping.
	    	if (diagnoses.size() == 0) {
				System.out.printf("%d,%d%n", round, System.currentTimeMillis() - startTime);
	    		System.out.printf("%%(PROBLEM) Repaired the ontology in %dms%n", 
	    				System.currentTimeMillis() - startTime);
	    		return;
	    	}
	    	
	    	/*
	    	 * for each original axiom with a part removed by the last diagnosis,
	    	 * replace it by the strongest remaining parts and their weaker variants
	    	 */
	    	List<Integer>[] splitNodeIndices = new ArrayList[orgAxioms.size()];
	    	for (int i = 0; i < orgAxioms.size(); i++) {
	    		splitNodeIndices[i] = new ArrayList<Integer>();
	    		for (int j = 0; j < nodes.length; j++)
	    			if (splitAxiomSets[i].contains(nodes[j].axiom))
	    				splitNodeIndices[i].add(j);
	    	}
	    	
			Arrays.fill(absent, false);
			// Uses the last diagnosis found, which is the applyNumber-th one when the search
			// reached that many.
			for (int num : diagnoses.get(diagnoses.size() - 1))
				absent[num] = true;
			
	    	for (int j = 0; j < orgAxioms.size(); j++) {
	    		// Scans backwards for any absent part; k stays -1 when none of the axiom's parts
	    		// was removed.
	    		int k = splitNodeIndices[j].size() - 1;
	    		while (k >= 0 && !absent[splitNodeIndices[j].get(k)]) k--;
	    		if (k >= 0) { // some split part of the axiom is removed
		    		// Collects the present parts and every present weaker variant of any part,
		    		// including variants of removed parts.
		    		Set<AxiomNode> presentNodes = new HashSet<AxiomNode>();
		    		for (k = 0; k < splitNodeIndices[j].size(); k++) {
		    			if (!absent[splitNodeIndices[j].get(k)])
		    				presentNodes.add(nodes[splitNodeIndices[j].get(k)]);
		    			for (AxiomNode node : nodes[splitNodeIndices[j].get(k)].offsprings)
		    				if (!absent[node.rank])
		    					presentNodes.add(node);
		    		}
					
		    		// Keeps only nodes with no present ancestor, dropping those entailed by
		    		// another kept node; for example, if A subClassOf B was removed but its weaker
		    		// variant A subClassOf B2 remains, that variant can take its place.
		    		List<OWLAxiom> targetAxioms = new ArrayList<OWLAxiom>();
		    		if (presentNodes.size() > 0) 
			    		for (AxiomNode node : presentNodes) {	
			    			boolean isTop = true;
		    				for (AxiomNode ans : node.ancestors)
		    					if (presentNodes.contains(ans)) {
		    						isTop = false;
		    						break;
		    					}
		    				if (isTop) targetAxioms.add(node.axiom);
		    			}
					// The original axiom goes even when no weaker node survives, so it is simply
					// deleted in that case.
					manager.removeAxiom(ontology, orgAxioms.get(j));
		    		for (OWLAxiom axiom : targetAxioms)
		        		manager.addAxiom(ontology, axiom);
	    		}
	    	}
		}
	}

	/**
	 * True when not-sub or sup equals Thing under the fixed axioms, meaning those axioms already
	 * entail the inclusion.
	 */
	private static boolean isWeakest(OWLSubClassOfAxiom ax, PelletReasoner rs) {
		return ClassNode.OWLThing.logicalEquals(
				OWL.or(OWL.not(ax.getSubClass()), ax.getSuperClass()), rs);
	}

	/**
	 * A subclass union and a superclass intersection split into every pair; for example, A or B
	 * subClassOf C and D gives four axioms, and their conjunction is equivalent to the input.
	 */
	private static Set<OWLSubClassOfAxiom> computeSplitAxioms(OWLSubClassOfAxiom axiom) {
		Set<OWLSubClassOfAxiom> axioms = new HashSet<OWLSubClassOfAxiom>();
		Set<OWLClassExpression> subClasses = axiom.getSubClass().asDisjunctSet();
		Set<OWLClassExpression> supClasses = axiom.getSuperClass().asConjunctSet();
		for (OWLClassExpression sub : subClasses)
			for (OWLClassExpression sup : supClasses)
				axioms.add(OWL.subClassOf(sub, sup));
		return axioms;
	}
	
	/**
	 * computes conflicts and minimal hitting sets until applyNumber diagnoses are found
	 */
	private static void constructConflicts(int i, List<Integer> mhs, List<Integer>[] crit) throws OWLOntologyCreationException {
		// Stops every branch once enough diagnoses exist; the loop at 542 checks the same bound.
		if (diagnoses.size() >= applyNumber) return;
		// Every known conflict is hit, so mhs is tested as a candidate diagnosis by removing its
		// nodes from the candidate set.
		if (i == conflicts.size()) {
			Arrays.fill(absent, false);
			for (int num : mhs) absent[num] = true;
			
			//checking whether removing axioms leads to target classes still being unsatisfiable
			Set<OWLAxiom> as = new HashSet<OWLAxiom>(fixedAxioms);
			for (int j = 0; j < absent.length; j++)
				if (!absent[j])
					as.add(nodes[j].axiom);

			numTests++;
			OWLOntology ontology = manager.createOntology(as);
	
			// Targets missing from the test signature are skipped; if none remain, the test counts
			// as satisfiable without a reasoner.
			List<OWLClass> unsatInSignature = new ArrayList<OWLClass>(targetClasses.length);
			for (OWLClass unsat : targetClasses)
				if (ontology.containsClassInSignature(unsat.getIRI()))
					unsatInSignature.add(unsat);
			boolean satisfiable = true;
			if (unsatInSignature.size() > 0) {
				PelletReasoner reasoner = PelletReasonerFactory.getInstance().createReasoner(ontology);
				satisfiable = isAllSatisfiable(unsatInSignature, reasoner);
				reasoner.dispose();
			}
			
			manager.removeOntology(ontology);
			// The diagnosis is stored as a sorted copy because mhs is a list that the caller
			// clears and reuses.
			if (satisfiable) {
				int[] diagnosis = new int[mhs.size()];
				for (int j = 0; j < mhs.size(); j++)
					diagnosis[j] = mhs.get(j);
				Arrays.sort(diagnosis);
				diagnoses.add(diagnosis);
				System.out.printf("%%Found diagnosis #%d (%d axioms, %d satisfiability tests) in %dms%n", 
						diagnoses.size(), diagnosis.length, numTests, System.currentTimeMillis() - startTime);
				return;
			} else {
				// The test failed, so the nodes left are unsatisfiable together, and a minimal
				// conflict is cut from them; control then falls through to handle that new
				// conflict at index i.
				List<Integer> remain = new ArrayList<Integer>();
				for (int j = 0; j < absent.length; j++)
					if (!absent[j])
						remain.add(j);
				// Passes false because this whole set is already known to keep a target
				// unsatisfiable.
				remain = computeConflict(new ArrayList<Integer>(), remain, false);
				conflicts.add(remain);
				System.out.printf("%%Found MUS #%d (%d axioms, %d satisfiability tests) in %dms%n", 
						conflicts.size(), remain.size(), numTests, System.currentTimeMillis() - startTime);
			}			
		}
		
		// crit[j] lists the conflicts that only mhs.get(j) hits; a conflict hit by exactly one
		// element extends that element's list, and one hit by several leaves all lists as they
		// are.
		int intersect = myIntersect(conflicts.get(i), mhs);
		if (intersect != -1) { // the i-th MUS is already hit by the MHS
			List<Integer>[] newCrit = new ArrayList[mhs.size()];
			for (int j = 0; j < mhs.size(); j++)
				if (intersect == mhs.get(j)) {
					newCrit[j] = new ArrayList<Integer>(crit[j].size() + 1);
					newCrit[j].addAll(crit[j]);
					newCrit[j].add(i);
				} else newCrit[j] = crit[j];
			constructConflicts(i + 1, mhs, newCrit); 
			return;
		}

		// On the first call mhs is empty, so only the slot for the new element is needed.
		List<Integer>[] newCrit = crit == null ? new ArrayList[1] : new ArrayList[mhs.size() + 1];
		for (int j = 0; j < mhs.size(); j++) 
			newCrit[j] = new ArrayList<Integer>(crit == null ? 1 : crit[j].size());
		newCrit[mhs.size()] = new ArrayList<Integer>(1);
		newCrit[mhs.size()].add(i);

		// newMhs is cleared and reused on each branch; this is safe because a diagnosis is copied
		// before it is stored.
		List<Integer> newMhs = new ArrayList<Integer>(mhs.size() + 1);
		for (int j = 0; j < conflicts.get(i).size() && diagnoses.size() < applyNumber; j++) {
			newMhs.clear();
			
			// Adding element e removes, from each old element's crit, the conflicts that e also
			// hits; conflicts are sorted, so binarySearch applies.
			if (crit != null) {
				int k;
				for (k = 0; k < mhs.size(); k++) {
					newCrit[k].clear();
					for (int num : crit[k]) 
						if (!binarySearch(conflicts.get(num), conflicts.get(i).get(j)))
							newCrit[k].add(num);
					// An empty crit means that old element hits nothing alone any more, so the set
					// would not be minimal and this branch is pruned.
					if (newCrit[k].size() == 0) break;
				}
				
				if (k == mhs.size()) {
					newMhs.addAll(mhs);
					newMhs.add(conflicts.get(i).get(j));
					constructConflicts(i + 1, newMhs, newCrit);
				}	
			} else {
				newMhs.add(conflicts.get(i).get(j));
				constructConflicts(i + 1, newMhs, newCrit);
			}
		}
	}
	
	/**
	 * 
	 * @param list
	 * @param mhs
	 * @return when list \cap mhs /= \emptyset, 
	 * 			element e of list \cap mhs if |list \cap mhs| = 1; -2 otherwise,
	 * 			for else -1
	 */
	private static int myIntersect(List<Integer> list, List<Integer> mhs) {
		// Example: with list [2,5,9], mhs [5,7] gives 5, mhs [2,9] gives -2 and mhs [3] gives -1;
		// list must be sorted increasingly.
		int result = -1;
		for (int i = 0; i < mhs.size(); i++)
			if (binarySearch(list, mhs.get(i)))
				if (result >= 0) return -2;
				else result = mhs.get(i);
		return result;
	}
	
	/**
	 * Searches the half-open range [start,end); it requires list sorted increasingly, which holds
	 * for conflicts from computeConflict.
	 */
	private static boolean binarySearch(List<Integer> list, int key) {
		int start = 0, end = list.size();
		while (start < end) {
			int k = (start + end) >> 1;
			if (list.get(k) == key)
				return true;
			else if (list.get(k) < key)
				start = k + 1;
			else
				end = k;
		}
		return false;
	}
	
	/*
	 * return node indices of a minimal conflict, in an increasing order
	 */
	private static List<Integer> computeConflict(List<Integer> fixPart, List<Integer> remPart, boolean nonempty) 
			throws OWLOntologyCreationException {
		// Divide and conquer: fixPart is the part already chosen and remPart holds the candidates,
		// with fixed axioms plus fixPart plus remPart unsatisfiable for a target.
		if (nonempty) {
			Set<OWLAxiom> as = new HashSet<OWLAxiom>(fixedAxioms);
			for (int num : fixPart) as.add(nodes[num].axiom);
			OWLOntology ontology = manager.createOntology(as);
	
			List<OWLClass> unsatInSignature = new ArrayList<OWLClass>(targetClasses.length);
			for (OWLClass unsat : targetClasses) 
				if (ontology.containsClassInSignature(unsat.getIRI()))
					unsatInSignature.add(unsat);
			
			boolean satisfiable = true;
			if (unsatInSignature.size() > 0) {
				PelletReasoner reasoner = PelletReasonerFactory.getInstance().createReasoner(ontology);
				satisfiable = isAllSatisfiable(unsatInSignature, reasoner);
				reasoner.dispose();
			}
			
			manager.removeOntology(ontology);
			// If fixPart alone keeps a target unsatisfiable, no candidate in remPart is needed, so
			// the result is empty.
			if (!satisfiable) return new ArrayList<Integer>();
		}
		
		// A single candidate left must belong to the conflict, since the parent test showed the
		// set without it was satisfiable.
		if (remPart.size() == 1) return remPart;
		
		// Searches the first half with fixPart plus the second half as background; weaker
		// offsprings of background nodes are marked absent and left out by copy, since the
		// background already entails them.
		List<Integer> fPart = union(fixPart, remPart, remPart.size() >> 1);
		Arrays.fill(absent, false);
		for (int num : fPart)
			for (AxiomNode node : nodes[num].offsprings)
				absent[node.rank] = true;
		List<Integer> rPart = copy(remPart, 0, remPart.size() >> 1);
		List<Integer> c1 = computeConflict(fPart, rPart, true);
		
		// Searches the second half with fixPart plus the conflict part c1 found in the first half
		// as background.
		fPart = union(fixPart, c1, 0);
		Arrays.fill(absent, false);
		for (int num : fPart)
			for (AxiomNode node : nodes[num].offsprings)
				absent[node.rank] = true;
		rPart = copy(remPart, remPart.size() >> 1, remPart.size());
		// When c1 is empty, this background equals this call's own fixPart, which is already known
		// not to be enough, so that test is skipped.
		List<Integer> c2 = computeConflict(fPart, rPart, c1.size() > 0);
		
		// Both halves hold increasing indices, so the merged result stays increasing.
		return union(c1, c2, 0);
	}

	/**
	 * Returns the entries of remPart in [start,end) not marked absent, in their original order.
	 */
	private static List<Integer> copy(List<Integer> remPart, int start, int end) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = start; i < end; i++)
			if (!absent[remPart.get(i)])
				result.add(remPart.get(i));
		return result;
	}

	/**
	 * Merges two increasing lists, reading remPart from index start and keeping one copy of shared
	 * values; for example, [1,4] and [2,4,7] from 0 give [1,2,4,7].
	 */
	private static List<Integer> union(List<Integer> fixPart, List<Integer> remPart, int start) {
		List<Integer> result = new ArrayList<Integer>();
		int i = 0, j = start;
		while (i < fixPart.size() && j < remPart.size()) {
			if (fixPart.get(i) < remPart.get(j)) {
				result.add(fixPart.get(i));
				i++;
			} else if (fixPart.get(i).intValue() == remPart.get(j).intValue()) {
				result.add(fixPart.get(i));
				i++;
				j++;
			} else {
				result.add(remPart.get(j));
				j++;
			}
		}
		while (i < fixPart.size()) result.add(fixPart.get(i++));
		while (j < remPart.size()) result.add(remPart.get(j++));
		return result;
	}

	/**
	 * Returns false at the first unsatisfiable target, so later targets are not checked.
	 */
	private static boolean isAllSatisfiable(List<OWLClass> unsatInSig, PelletReasoner reasoner) {
		for (OWLClass unsat : unsatInSig)
			if (!reasoner.isSatisfiable(unsat))
				return false;
		return true;
	}
	
}
