package oracle.sdovis;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.mapviewer.share.ext.SDataProvider;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.ClassPathUpdate;

/**
 * <p> The global data provider manager. </p>
 * 
 * <p> This class manages all registered SDataProvider instances */
public class SDataProviderMgr {

	/**
	 * The property to pass a coherence cache name; if set, the registered
	 * provider is wrapped by a CoherenceDataProvider.
	 */
	public static final String PROP_COHERENCE_CACHE = "oracle.sdovis.SDataProviderMgr.coherenceCacheName";

	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

	/**
	 * Per-id record. sProvider stays null until registerProvider has built and stored an instance.
	 */
	private static class SDataProviderDescriptor {
		public SDataProvider sProvider = null;
		public Properties initProperties = null;
		public String className = null;
		public String jarFile = null;
	}

	/**
	 * Keyed by provider id. Hashtable rejects null keys, so each method checks providerId before
	 * any lookup.
	 */
	static Hashtable<String, SDataProviderDescriptor> providers = new Hashtable<String, SDataProviderDescriptor>(
			7);

	/** Register a provider.
	 * @param providerId A value that is used to identify a provider
	 * @param className The class name of the provider
	 * @param jarFile The jar file of the provider
	 * @param initProperties The set of properties that is passed to the
	 *        provider's init method if it's initialized */
	public static boolean registerProvider(String providerId, String className,
			String jarFile, Properties initProperties) {
		if (providerId == null || className == null) {
			return false;
		}
		// check whether the same provider is already registered.
		if (providers.get(providerId) != null) {
			// A duplicate id leaves the first registration unchanged and still reports success.
			log.warning("Spatial Provider " + providerId
					+ " is already registered.");
			return true;
		}

		if (jarFile != null) {
			try {
				// The jar goes on the class path first because getProviderInstance loads className
				// by name.
				ClassPathUpdate.addFile(jarFile);
			} catch(Exception e) {
				log.severe("Unable to register spatial provider " + providerId);
				return false;
			}
		}

		String coherenceCacheName = null;
		if (initProperties != null) {
			// The cache name is read and then removed from the caller's Properties object. The
			// wrapped provider's init never sees it, and the caller's map is changed.
			coherenceCacheName = initProperties
					.getProperty(PROP_COHERENCE_CACHE);
			//now we remove the property
			initProperties.remove(PROP_COHERENCE_CACHE);
		}

		SDataProviderDescriptor pDescriptor = new SDataProviderDescriptor();
		pDescriptor.initProperties = initProperties;
		pDescriptor.className = className;
		pDescriptor.jarFile = jarFile;
		// The descriptor must be stored before getProviderInstance runs, because that method looks
		// providers up by id. It is removed again below if no instance can be made.
		providers.put(providerId, pDescriptor);

		// get an instance. If the instance can't be obtained, a warning message
		// is logged
		// and return null.
		SDataProvider provider = getProviderInstance(providerId);

		if (provider == null) {
			log.severe("Unable to get an instance for spatial provider "
					+ providerId);
			// remove the provider from the hashtable.
			providers.remove(providerId);
			log.warning("Spatial Provider " + providerId
					+ " has not been registered.");
			return false;
		} else {
			if (coherenceCacheName != null) {
				CoherenceDataProvider coherenceProvider = new CoherenceDataProvider(
						provider);
				Properties props = new Properties();
				props.setProperty("cacheName", coherenceCacheName);
				// The wrapper receives cacheName plus every remaining init property. A non-String
				// key or value throws ClassCastException here.
				for (Map.Entry<Object, Object> entry : initProperties
						.entrySet()) {
					props.setProperty((String)entry.getKey(), (String)entry.getValue());
				}
				coherenceProvider.init(props);
				provider = coherenceProvider;
			}
			
			
			// Only this step stores an instance. Until it runs, getProviderInstance builds a fresh
			// one on each call.
			pDescriptor.sProvider = provider;
			log.info("Spatial Provider " + providerId + " has been registered.");
			return true;
		}

	}

	/**
	 * Deregister a provider.
	 * 
	 * @param providerId
	 *            The provider id of the provider that needs to be deregistered
	 */
	public static void removeProvider(String providerId) {
		if (providerId == null) {
			return;
		}
		SDataProviderDescriptor pDescriptor = providers.remove(providerId);
		if (pDescriptor != null && pDescriptor.sProvider != null) {
			pDescriptor.sProvider.destroy();
		}
	}

	/** deregister all registered providers */
	public static void removeAll() {
		for (SDataProviderDescriptor pDescriptor : providers.values()) {
			if (pDescriptor.sProvider != null) {
				pDescriptor.sProvider.destroy();
			}
		} // end for
		// Clearing happens only after every stored instance has been destroyed; removeProvider
		// does the same for a single id.
		providers.clear();
	}

	/**
	 * Get the class name for the provider whose provider id is passed as the
	 * 1st argument.
	 * 
	 * @param providerId
	 *            the id of the provider
	 */
	public static String getProviderClassName(String providerId) {
		if (providerId == null) {
			return null;
		}
		SDataProviderDescriptor pDescriptor = providers.get(providerId);
		if (pDescriptor == null) {
			return null;
		}
		return pDescriptor.className;
	}

	/**
	 * Get the jar file name for the provider whose provider id is passed as the
	 * 1st argument.
	 * 
	 * @param providerId
	 *            the id of the provider
	 */
	public static String getProviderJarFile(String providerId) {
		if (providerId == null) {
			return null;
		}
		SDataProviderDescriptor pDescriptor = providers.get(providerId);
		if (pDescriptor == null) {
			return null;
		}
		return pDescriptor.jarFile;
	}

	/**
	 * Get init parameter names of the provider whose id is the 1st argument.
	 * 
	 * @param providerId
	 *            the provider id
	 * @return An array of init parameter names. null if providerId is not
	 *         registered.
	 */
	public static String[] getProviderInitParameterNames(String providerId) {
		if (providerId == null) {
			return null;
		}
		SDataProviderDescriptor pDescriptor = providers.get(providerId);
		if (pDescriptor != null && pDescriptor.sProvider != null) {
			return pDescriptor.sProvider.getInitParameterNames();
		}
		return null;
	}

	/**
	 * Get the runtime parameter names for the provider whose id is the 1st
	 * argument
	 * 
	 * @param providerId
	 *            The provider id.
	 * @return An array of runtime parameter names. null if the provider is not
	 *         registered.
	 */
	public static String[] getProviderRuntimeParameterNames(String providerId) {
		if (providerId == null) {
			return null;
		}
		SDataProviderDescriptor pDescriptor = providers.get(providerId);
		if (pDescriptor != null && pDescriptor.sProvider != null) {
			return pDescriptor.sProvider.getRuntimeParameterNames();
		}
		return null;
	}

	/**
	 * Get the hint text/message for a runtime parameter to a provider.
	 * 
	 * @param providerId
	 *            the provider id
	 * @param parameterName
	 *            the name of the runtime parameter
	 * @return the hint message that can be displayed in a UI for the parameter
	 *         name
	 */
	public static String getProviderRuntimeParameterHintValue(
			String providerId, String parameterName) {
		if (providerId == null || parameterName == null) {
			return null;
		}
		SDataProviderDescriptor pDescriptor = providers.get(providerId);
		if (pDescriptor != null && pDescriptor.sProvider != null) {
			return pDescriptor.sProvider
					.getRuntimeParameterHintValue(parameterName);
		}
		return null;
	}

	/**
	 * Get the ids of the all registered providers
	 * 
	 * @return an array of provider ids. It returns null if no provider is
	 *         registered.
	 */
	public static String[] getProvidersID() {
		// Returns null rather than an empty array when nothing is registered. The order follows
		// Hashtable key enumeration and is unspecified.
		if (providers.size() == 0) {
			return null;
		}
		int i = 0;
		String[] providerIds = new String[providers.size()];
		Enumeration keys = providers.keys();
		while (keys.hasMoreElements()) {
			providerIds[i] = (String) keys.nextElement();
			i++;
		}
		return providerIds;
	}

	/**
	 * Get the instance of the SDataprovider whose provider id is the 1st
	 * argument.
	 * 
	 * @param providerId
	 *            the provider id
	 */
	public static SDataProvider getProviderInstance(String providerId) {
		if (providerId == null) {
			return null;
		}
		SDataProviderDescriptor pDescriptor = providers.get(providerId);
		if (pDescriptor == null) {
			log.warning("Unable to find data provider class for provider "
					+ providerId);
			return null;
		}

		SDataProvider instance = pDescriptor.sProvider;
		// With no stored instance, a new one is created and initialised on every call and is not
		// kept in the descriptor. If construction fails, null is returned after the warning.
		if (instance == null) {
			String className = getProviderClassName(providerId);
			if (className == null) {
				log
						.warning("Unable to find data provider class for provider "
								+ providerId);
				return null;
			}
			try {
				instance = (SDataProvider) Class.forName(className)
						.newInstance();
				instance.init(pDescriptor.initProperties);
			} catch (Exception e) {
				log.warning("Unable to get data provider instance for class "
						+ className);
				instance = null;
			}
		}
		return instance;
	}

	/**
	 * Set custom init properties of the provider whose provider id is the 1st
	 * argument.
	 * 
	 * @param providerId
	 *            the provider id of the provider
	 * @param props
	 *            init parameter
	 */
	public static boolean setProviderInitProperties(String providerId,
			Properties props) {
		if (providerId == null) {
			return false;
		}
		SDataProviderDescriptor pDescriptor = providers.get(providerId);
		if (pDescriptor == null) {
			return false;
		}
		// Replaces the whole set. An instance already stored keeps the properties it was
		// initialised with.
		pDescriptor.initProperties = props;
		return true;
	}

	/**
	 * Get init properties of a provider.
	 * 
	 * @param providerId
	 *            the provider id of the provider
	 * @return the init properties of the provider. null if the provider is
	 *         not registered.
	 */
	public static Properties getProviderInitProperties(String providerId) {
		if (providerId == null) {
			return null;
		}
		SDataProviderDescriptor pDescriptor = providers.get(providerId);
		if (pDescriptor == null) {
			return null;
		}
		return pDescriptor.initProperties;
	}
}
