package com.ixvolix.api.tools;

import com.ixvolix.api.state.State;
import com.ixvolix.api.state.WindowState;
import com.ixvolix.security.provider.AMBProvider;

import java.awt.Dimension;
import java.awt.Point;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * An application that shows all the providers installed in your system. It shows
 * the name of the provider (installed providers are shown ordered according to
 * their preference order), and the services provided by each provider. Services
 * of the known types are grouped by type and show the algorithm and the class
 * name. The remaining services are shown under "Other" with both type and
 * algorithm.
 */
public class ProvidersBrowser extends JFrame {
 /**
  * The serial version UID of this snippet.
  */
 private static final long serialVersionUID = 2194329346348076341L;
 
 /**
  * Adds a node labelled user under root, holding every service of provider whose type equals type
  * ignoring case and is not yet in usedServices. Each matched service is added to usedServices, so
  * later calls and the "Other" group skip it. The node is attached only if at least one service
  * matched.
  */
 private void getNodes(final DefaultMutableTreeNode root, final Provider provider,
   final Set<Provider.Service> usedServices, final String user,
   final String type) {
  // create the root node corresponding to the user for this provider
  final DefaultMutableTreeNode node = new DefaultMutableTreeNode(user);
  
  // for each service of this provider
  for (final Provider.Service service: provider.getServices()) {
   // skip services that are already shown
   if (!usedServices.contains(service)) {
    // if it is a service of the wanted type
    if (type.equalsIgnoreCase(service.getType())) {
     // add it to already used services
     usedServices.add(service);
     
     // create a node for the algorithm and add it to the node of the type
     final DefaultMutableTreeNode nodeAlg = new DefaultMutableTreeNode(service.getAlgorithm());
     node.add(nodeAlg);
     
     // add class
     final DefaultMutableTreeNode nodeClass = new DefaultMutableTreeNode("class : " + service.getClassName());
     nodeAlg.add(nodeClass);
    }
   }
  }
  
  // if there is at least one service for this type and this provider
  if (node.getChildCount() != 0) {
   // add it to the root
   root.add(node);
  }
 }
 
 /**
  * Creates the providers browser.
  */
 private ProvidersBrowser() {
  // call superclass
  super("Providers Browser v1.0");
  
  // determine the operation when closing
  setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  
  // create the root node
  final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Java Providers");
  
  // create the model of the tree
  final DefaultTreeModel model = new DefaultTreeModel(root);
  
  // for each provider
  for (final Provider provider: Security.getProviders()) {
   // create the root node corresponding to this provider 
   final DefaultMutableTreeNode nodeProv = new DefaultMutableTreeNode(provider);
   
   // add the node corresponding to the provider
   root.add(nodeProv);
   
   // set of used services
   final Set<Provider.Service> usedServices = new HashSet<Provider.Service>();
   // Order matters: a service appears only under the first group whose type matches it, because
   // usedServices is shared by all calls for this provider. Matching ignores case, so "cipher"
   // matches "Cipher".
   getNodes(nodeProv, provider, usedServices, "Algorithm Paramaters", "AlgorithmParameters");
   getNodes(nodeProv, provider, usedServices, "Algorithm Paramater Generator", "AlgorithmParameterGenerator");
   getNodes(nodeProv, provider, usedServices, "Cipher", "cipher");
   getNodes(nodeProv, provider, usedServices, "Key Agreement", "KeyAgreement");
   getNodes(nodeProv, provider, usedServices, "Key Generator", "KeyGenerator");
   getNodes(nodeProv, provider, usedServices, "Key Pair Generator", "KeyPairGenerator");
   getNodes(nodeProv, provider, usedServices, "Key Factory", "KeyFactory");
   getNodes(nodeProv, provider, usedServices, "Key Store", "KeyStore");
   getNodes(nodeProv, provider, usedServices, "Secret Key Factory", "SecretKeyFactory");
   getNodes(nodeProv, provider, usedServices, "Mac", "mac");
   getNodes(nodeProv, provider, usedServices, "Message Digest", "messagedigest");
   getNodes(nodeProv, provider, usedServices, "Signature", "signature");
   getNodes(nodeProv, provider, usedServices, "Key Store", "keystore");
   getNodes(nodeProv, provider, usedServices, "Secure Random", "securerandom");
   getNodes(nodeProv, provider, usedServices, "Certificate Factory", "certificatefactory");
   getNodes(nodeProv, provider, usedServices, "Certificate Store", "certstore");
   getNodes(nodeProv, provider, usedServices, "Key Manager Factory", "KeyManagerFactory");
   getNodes(nodeProv, provider, usedServices, "Trust Manager Factory", "TrustManagerFactory");
   getNodes(nodeProv, provider, usedServices, "SSL Context", "SSLContext");
   getNodes(nodeProv, provider, usedServices, "Sasl Server Factory", "SaslServerFactory");
   getNodes(nodeProv, provider, usedServices, "Sasl Client Factory", "SaslClientFactory");
   getNodes(nodeProv, provider, usedServices, "Policy", "Policy");
   
   // create a node for the other services
   final DefaultMutableTreeNode otherNode = new DefaultMutableTreeNode("Other");
   
   // for each service of this provider
   for (final Provider.Service service: provider.getServices()) {
    // if not used
    if (!usedServices.contains(service)) {
     // create a node for it
     final DefaultMutableTreeNode nodeAlg = new DefaultMutableTreeNode(service.getType() + " : " + service.getAlgorithm());
     // Services not claimed by any group are labelled with both type and algorithm, since no group
     // node gives the type.
     otherNode.add(nodeAlg);
     
     // add class
     final DefaultMutableTreeNode nodeClass = new DefaultMutableTreeNode("class : " + service.getClassName());
     nodeAlg.add(nodeClass);
    }
   }
   
   // if there is at least one service in this provider
   if (otherNode.getChildCount() != 0) {
    // add node to the provider
    nodeProv.add(otherNode);
   }
  }
  
  // create the tree using the model
  final JTree tree = new JTree(model);
  
  // set the tree to be only selectable - not editable
  tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
  // Single selection and no editing make the tree a read-only view.
  tree.setEditable(false);
  
  // create a scroll of the component
  final JScrollPane scroll = new JScrollPane(tree);
  
  // add scroll to the frame
  getContentPane().add(scroll);
  
  // set the default location of the frame
  setLocationByPlatform(true);
  // Calling setLocation after setLocationByPlatform clears the by-platform flag, so the frame
  // opens at (250, 50) unless a saved state overrides it.
  setLocation(new Point(250, 50));

  // set the minimum size
  setMinimumSize(new Dimension(300, 300));
  
  // set the preferred size
  setPreferredSize(new Dimension(400, 500));
  
  // resize the frame to a size where all components are visible
  pack();
  
  // restore the saved window state, if any
  try {
   // Any failure, such as no saved state or a stored object of another type, is ignored and keeps
   // the packed size and fixed location.
   final WindowState ws = (WindowState) new State(this).restore("WindowState");
   setBounds(ws.getBounds());
   setMaximizedBounds(ws.getGraphicsConfigurationBounds());
  } catch (final Exception ex) {
  }
 }
 
 
 
 /**
  * The main method. There is no command line arguments required.
  * 
  * @param args 
  */
 public static void main(final String[] args) {
  // The AMB provider is inserted at position 1, the highest preference, only when no provider of
  // that name is installed, so it is listed first.
  Provider p = Security.getProvider("AMB");
  try {
   if (p==null) {
    p = new AMBProvider();
    Security.insertProviderAt(p, 1);
   }

   try {
    // If the system look and feel cannot be set, the default one stays and no error is reported.
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
   } catch (final Exception ex) {
   }
  } catch (final Exception exc) {
   // A provider failure is printed but the window still opens with the providers that are
   // installed.
   System.out.println(exc.toString());
  }
  
  // show the window
  new ProvidersBrowser().setVisible(true);
 }


 /**
  * @see java.awt.Window#dispose()
  */
 @Override
 public void dispose() {
  // State is saved before super.dispose(); failures are swallowed so closing always proceeds to
  // exit.
  try {
   State state = new State(this);
   state.setComponent(this);
   state.save(null);
  } catch (final Exception ex) {
  }

  // call super
  super.dispose();
  
  // exit - just to be safe
  System.exit(0);
 }

}
