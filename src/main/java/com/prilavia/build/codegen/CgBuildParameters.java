package com.prilavia.build.codegen;

import com.prilavia.util.UtlMisc;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Parameters provide possibility for external and user input/output
 * to affect the build process
 * 
 */
public class CgBuildParameters {

	public class AdmArgument {
		private final AdmParameter parameter;
		private final Object value;
		private final Map<String,Object> additionalData = new HashMap<String,Object>();

		private AdmArgument(AdmParameter parameter, Object value) {
			this.parameter = parameter;
			this.value = value;
		}

		/**
		 * Value for this argument
		 * @return the value
		 */
		private final Object getValue() {
			return this.value;
		}

		/**
		 * Adds arbitrary data to this argument
		 * @param key name of the arbitrary data
		 * @param value value of the arbitrary data (can be null)
		 * @return this for fluent api
		 */
		public AdmArgument putAdditionalData(String key, Object value) {
			additionalData.put(key, value);
			return this;
		}

		/**
		 * @return the additionalData
		 */
		public Map<String, Object> getAdditionalData() {
			return new HashMap<String, Object>(additionalData);
		}

		/**
		 * @return the parent
		 */
		public final CgBuildParameters getParent() {
			return CgBuildParameters.this;
		}

		/**
		 * @return the parameter
		 */
		public final AdmParameter getParameter() {
			return parameter;
		}

	}

	public interface ArgumentValueConverter {
		public Object convertValue(Object value) throws Exception;
	}

	public class AdmParameter implements CgMappable {

		private final String name;
		private final String description;
		private final Object[] choices;
		private final Class<?>[] types;
		private final boolean required;
		private final Object defaultValue;
		private final Map<String,Object> additionalData = new HashMap<String,Object>();
		private ArgumentValueConverter argumentValueConverter = null;

		private Set<String> aliases = new HashSet<String>();

		private AdmParameter(String name, String description, Class<?>[] types, boolean required, Object defaultValue) {
			if(name == null || name.isEmpty()) {
				throw new IllegalArgumentException("'name' cannot be null or empty string.");
			}
			if(description == null || description.isEmpty()) {
				throw new IllegalArgumentException("'description' cannot be null or empty string.");
			}
			if(types == null || types.length == 0) {
				throw new IllegalArgumentException("'types' cannot be null or empty.");
			}
			this.name = name;
			this.description = description;
			this.choices = null;
			this.types = types;
			this.required = required;
			this.defaultValue = defaultValue;
		}

		private AdmParameter(String name, String description, Object[] choices, boolean required, Object defaultValue) {
			if(name == null || name.isEmpty()) {
				throw new IllegalArgumentException("'name' cannot be null or empty string.");
			}
			if(description == null || description.isEmpty()) {
				throw new IllegalArgumentException("'description' cannot be null or empty string.");
			}
			if(choices == null || choices.length == 0) {
				throw new IllegalArgumentException("'choices' cannot be null or empty array");
			}
			this.name = name;
			this.description = description;
			this.choices = choices;
			this.types = null;
			this.required = required;
			this.defaultValue = defaultValue;
		}

		private void validate() throws AdmParametersException {
			Object value = getValue();
			if(this.required && value == null) {
				throw new AdmParametersException("'"+this.name+"' is required", this, null);
			}
			else if(value != null) {

				if(this.types != null) {
					// A value of any of the types passes, and so does a subclass of one, because
					// isAssignableFrom is used.
					boolean isInstance = Arrays.stream(this.types).anyMatch(type -> type.isAssignableFrom(value.getClass()));
					if(!isInstance) {
						throw new AdmParametersException("'"+this.name+"' type missmatch. Expected " +
								Arrays.stream(this.types).map(Class::getName).collect(Collectors.joining(" or ")) +
								", got " + value.getClass().getName() + " instead.", 
								this, arguments.get(this.name));								
					}
				}
				if(this.choices != null) {
					boolean choiceMatch = false;
					for(Object choice : choices) {
						// Matching uses equals on each choice, so a String "1" does not match an
						// Integer 1 choice; converters run before storage and can align the type.
						if(choice.equals(value)) {
							choiceMatch = true;
							break;
						}
					}
					if(!choiceMatch) {
						throw new AdmParametersException("'"+this.name+"' choice missmatch: '" + value + "'. "
								+ "Value must be equal to one of choices defined for this parameter "
								+ Arrays.toString(this.choices), this, arguments.get(this.name));								
					}
				}
			}
		}

		private Object getValue() {
			// An argument stored under the parameter name wins even when its value is null, so an
			// explicit null argument hides the default value.
			if(CgBuildParameters.this.arguments.containsKey(this.name)) {
				return CgBuildParameters.this.arguments.get(this.name).getValue();
			}
			return this.defaultValue;
		}

		private final Boolean getValueAsBoolean(Boolean defaultValue) {
			Boolean retVal = defaultValue;
			Object value = getValue();
			try {
				if(value != null) {
					// Any value is parsed from its toString, and parseBoolean yields false for
					// everything except a case-insensitive "true"; the default applies only when
					// the value is null.
					retVal = Boolean.valueOf(Boolean.parseBoolean(value.toString()));
				}
			}
			catch(Exception ex) {
			}
			return retVal;
		}

		public final String getValueAsString(String defaultValue) {
			String retVal = defaultValue;
			Object value = getValue();
			if(value != null) {
				// Iterables and arrays are joined with commas, e.g. [a, b, c] becomes "a,b,c". An
				// empty collection or array leaves the default in place because nothing is
				// trimmed.
				if(value instanceof Iterable<?>) {
					StringBuilder sb = new StringBuilder();
					for (Iterator<?> iter = ((Iterable<?>)value).iterator(); iter.hasNext();) {
						// A null element inside an Iterable throws a NullPointerException here,
						// while array elements are written as "null" instead.
						sb.append(iter.next().toString());
						sb.append(',');
					}
					if(sb.length() > 0) {
						// Drops the trailing comma appended after the last element.
						retVal = sb.substring(0, sb.length() - 1);
					}
				}
				else if(value.getClass().isArray()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < Array.getLength(value); i++) {
						sb.append(UtlMisc.coalesce(Array.get(value, i), "null"));
						sb.append(',');
					}
					if(sb.length() > 0) {
						retVal = sb.substring(0, sb.length() - 1);
					}
				}
				else {
					retVal = value.toString();
				}
			}
			return retVal;
		}

		/**
		 * Adds arbitrary data to this parameter
		 * @param key name of the arbitrary data
		 * @param value value of the arbitrary data to be registered for the parameter
		 * @return this for fluent api extension
		 */
		public AdmParameter putAdditionalData(String key, Object value) {
			additionalData.put(key, value);
			return this;
		}

		/**
		 * @return the additionalData
		 */
		public Map<String, Object> getAdditionalData() {
			return new HashMap<String, Object>(additionalData);
		}

		/**
		 * Returns parent of this parameter
		 * @return the parent
		 */
		public final CgBuildParameters getParent() {
			return CgBuildParameters.this;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Registers alias for parameter
		 * @param alias parameter alias
		 * @return this for fluent api
		 */
		public AdmParameter setAlias(String alias) {
			if(alias == null) {
				throw new IllegalArgumentException("'alias' cannot be null.");
			}
			// Only existing parameter names are checked; an alias already owned by another
			// parameter is silently reassigned to this one in the shared alias map.
			if(CgBuildParameters.this.parameters.containsKey(alias)) {
				throw new IllegalStateException("Alias " + alias + " is already used as a name of parameter");
			}
			aliases.add(alias);
			// The alias is recorded both on the parameter and in the owning instance, and
			// removeParameter relies on the parameter's own set to clear the shared map.
			CgBuildParameters.this.aliases.put(alias, this);
			return this;
		}

		/**
		 * @return the aliases
		 */
		public final Set<String> getAliases() {
			return new TreeSet<String>(aliases);
		}

		/**
		 * Sets converter of the argument when used in this parameter
		 * @param argumentValueConverter the argumentValueConverter to set
		 */
		public AdmParameter setArgumentValueConverter(ArgumentValueConverter argumentValueConverter) {
			this.argumentValueConverter = argumentValueConverter;
			return this;
		}

		/**
		 * Sets converter to make argument String value file type for this parameter
		 * @return fluent API
		 */
		public AdmParameter setStringToFileConverter() {
			return setArgumentValueConverter(new ArgumentValueConverter() {
				public Object convertValue(Object value) {
					Object retVal = value;
					if(value != null && !(value instanceof File)) {
						retVal = new File(value.toString());
					}
					return retVal;
				}
			});
		}

		public AdmParameter setStringArrayToFileArrayConverter() {
			return setArgumentValueConverter(new ArgumentValueConverter() {
				public Object convertValue(Object value) {
					Object retVal = value;
					if(value != null && !(value instanceof File[])) {
						if(value instanceof String[]) {
							String[] strValues = (String[])value;
							File[] retValFiles = new File[strValues.length];
							for(int i=0; i < strValues.length; i++) {
								retValFiles[i] = new File(strValues[i]);
							}
							return retValFiles;
						}
						else {
							throw new IllegalArgumentException("Error converting " + value.getClass().getName() + "to File[] for parameter '" + name+"'");
						}
					}
					return retVal;
				}
			});
		}

		public AdmParameter setStringToURLConverter() {
			return setArgumentValueConverter(new ArgumentValueConverter() {
				public Object convertValue(Object value) throws Exception {
					Object retVal = value;
					if(value != null && !(value instanceof URL)) {
						retVal = new URL(value.toString());
					}
					return retVal;
				}
			});
		}

		public AdmParameter setStringToBooleanConverter() {
			return setArgumentValueConverter(new ArgumentValueConverter() {
				public Object convertValue(Object value) {
					Object retVal = value;
					if(value != null && !(value instanceof Boolean)) {
						retVal = Boolean.parseBoolean(value.toString());
					}
					return retVal;
				}
			});
		}

		/**
		 * Returns name of this parameter
		 * @return the name
		 */
		public final String getName() {
			return this.name;
		}

		@Override
		public final Map<String, Object> toMap() {
			// The additionalData and aliases entries are the live collections rather than copies,
			// so callers can change the parameter through this map.
			TreeMap<String,Object> retVal = new TreeMap<>();
			retVal.put("name", name);
			retVal.put("description", description);
			retVal.put("choices", choices);
			retVal.put("types",types);
			retVal.put("required",required);
			retVal.put("defaultValue", defaultValue);
			retVal.put("additionalData", additionalData);
			retVal.put("aliases", aliases);
			return retVal;
		}

	}

	public class AdmParametersException extends Exception {

		private static final long serialVersionUID = 1L;
		private final AdmParameter parameter;
		private final AdmArgument argument;

		public AdmParametersException(String message, AdmParameter parameter, AdmArgument argument) {
			super(message);
			this.parameter = parameter;
			this.argument = argument;
		}

		/**
		 * @return the parameter
		 */
		public final AdmParameter getParameter() {
			return parameter;
		}

		/**
		 * @return the argument
		 */
		public final AdmArgument getArgument() {
			return argument;
		}

	}

	private boolean validated = false;
	private final Map<String, AdmParameter> parameters = new TreeMap<String, AdmParameter>();
	private final Map<String, AdmParameter> aliases = new HashMap<String, AdmParameter>();
	private final Map<String, AdmArgument> arguments = new TreeMap<String, AdmArgument>();

	public final static String PARAMETER_METADATA_HIDDEN = "hidden";
	public final static String PARAMETER_METADATA_TRANSIENT = "transient";
	
	private CgBuildParameters() {}

	/**
	 * Creates new instance
	 * @return new instance
	 */
	public final static CgBuildParameters newInstance() {
		return new CgBuildParameters();
	}

	/**
	 * Performs validation of all parameters and arguments. Throws exception if arguments don't satisfy parameter requirements
	 * @throws AdmParametersException thrown if parameter value has any problems
	 */
	public void validate() throws AdmParametersException {
		// Parameters are checked first, so a missing required value is reported before any
		// argument that has no parameter.
		for(AdmParameter parameter : this.parameters.values()) {
			parameter.validate();
		}
		for(Map.Entry<String,AdmArgument> argumentEntry : this.arguments.entrySet()) {
			String key = argumentEntry.getKey();
			// Arguments are always stored under the primary name, so this only fails if a
			// parameter was replaced or removed behind an existing argument.
			if(this.parameters.get(key) == null) {
				throw new AdmParametersException("Parameter '" + key + "' is not defined", null, argumentEntry.getValue());
			}
		}

		// The checksum refuses to run until this flag is set; any later change to parameters or
		// arguments clears it again.
		this.validated = true;
	}

	/**
	 * Obtains the value of defined parameter
	 * @param nameOrAlias name of the defined parameter or it's alias
	 * @return Object representing the value of parameter
	 */
	public Object getValue(String nameOrAlias) {
		if(nameOrAlias == null || nameOrAlias.isEmpty()) {
			throw new IllegalArgumentException("'name' cannot be null or empty string.");
		}
		AdmParameter param = this.getParameter(nameOrAlias);
		if(param == null) {
			throw new IllegalArgumentException("'" + nameOrAlias +"' is not in defined parameters.");
		}
		return param.getValue();
	}

	/**
	 * Unlike getValue, a null or empty name is not rejected up front; it falls through to the
	 * not-defined error.
	 */
	public final Boolean getValueAsBoolean(String nameOrAlias, Boolean defaultValue) {
		AdmParameter param = this.getParameter(nameOrAlias);
		if(param == null) {
			throw new IllegalArgumentException("'" + nameOrAlias +"' is not in defined parameters.");
		}
		return param.getValueAsBoolean(defaultValue);
	}

	/**
	 * Obtains string value for parameter setting default value for cases where value is null
	 * @param nameOrAlias name or alias of parameter
	 * @param defaultValue value to return if argument by name or value are not found
	 * @return string value of the parameter or defaultValue if argument by name or value is not available
	 */
	public final String getValueAsString(String nameOrAlias, String defaultValue) {
		AdmParameter param = this.getParameter(nameOrAlias);
		if(param == null) {
			throw new IllegalArgumentException("'" + nameOrAlias +"' is not in defined parameters.");
		}
		return param.getValueAsString(defaultValue);
	}

	public AdmParameter newParameter(String name, String description, Class<?>[] types, boolean required, Object defaultValue) {
		AdmParameter parameter = new AdmParameter(name, description, types, required, defaultValue);
		// A parameter with the same name replaces the earlier definition, but its aliases stay
		// mapped to the old object.
		this.parameters.put(name, parameter);
		this.validated = false;
		return parameter;
	}

	public AdmParameter newParameter(AdmParameter parameter) {
		if(parameter.getParent() != this) {
			// A parameter of another instance is re-created here, so that its aliases and argument
			// values belong to this instance.
			return adoptParameter(parameter);
		}
		this.parameters.put(parameter.getName(), parameter);
		// Re-registering each alias puts it in this instance's alias map; this fails if an alias
		// equals a parameter name already defined here.
		for(String alias : parameter.getAliases()) {
			parameter.setAlias(alias);
		}
		this.validated = false;
		return parameter;
	}

	public AdmParameter removeParameter(String nameOrAlias) {
		if(nameOrAlias == null || nameOrAlias.isEmpty()) {
			throw new IllegalArgumentException("'name' cannot be null or empty string.");
		}
		AdmParameter param = this.getParameter(nameOrAlias);
		if(param != null) {
			this.parameters.remove(param.getName());
			// The argument is dropped together with its parameter so validate does not later
			// report it as undefined.
			this.arguments.remove(param.getName());
			for(String alias : param.getAliases()) {
				this.aliases.remove(alias);
			}
			return param;
		}
		else {
			throw new IllegalArgumentException("Parameter with name or alias '" + nameOrAlias  +"' is not defined.");
		}
	}

	public AdmParameter newParameter(String name, String description, Object[] choices, boolean required, Object defaultValue) {
		AdmParameter parameter = new AdmParameter(name, description, choices, required, defaultValue);
		this.parameters.put(name, parameter);
		this.validated = false;
		return parameter;
	}

	private AdmParameter getParameter(String nameOrAlias) {
		// Names take precedence over aliases, and setAlias forbids an alias equal to an existing
		// name, so a lookup never resolves ambiguously.
		AdmParameter retVal = this.parameters.get(nameOrAlias);
		if(retVal == null) {
			retVal = this.aliases.get(nameOrAlias);
		}
		return retVal;
	}

	public AdmArgument newArgument(String nameOrAlias, Object value) {
		if(nameOrAlias == null || nameOrAlias.isEmpty()) {
			throw new IllegalArgumentException("'nameOrAlias' cannot be null or empty string.");
		}
		AdmParameter parameter = this.getParameter(nameOrAlias);
		if(parameter == null) {
			throw new IllegalArgumentException("Parameter with name or alias '" + nameOrAlias  +"' is not defined.");
		}
		Object finalValue = value;
		// Conversion happens once, at the time the argument is set, so validation and the getters
		// see the converted value rather than the raw input.
		if(parameter.argumentValueConverter != null) {
			try {
				finalValue = parameter.argumentValueConverter.convertValue(value);
			}
			catch(Exception ex) {
				// Checked converter failures, such as a malformed URL, are rewrapped as unchecked
				// with the cause kept.
				throw new IllegalArgumentException("Error converting argument: " + ex.getMessage(), ex);
			}
		}
		AdmArgument argument = new AdmArgument(parameter, finalValue);
		// Keyed by the primary name even when given an alias, so a later argument set through any
		// alias replaces this one.
		this.arguments.put(parameter.getName(), argument);
		this.validated = false;
		return argument;
	}

	/**
	 * Sets arguments from map of objects specifying argument names as keys in map
	 * @param arguments
	 * @return fluent api
	 */
	public CgBuildParameters newArguments(Map<String,Object> arguments) {
		for(Map.Entry<String,Object> entry : arguments.entrySet()) {
			this.newArgument(entry.getKey().toString(), entry.getValue());
		}
		return this;
	}

	/**
	 * Sets arguments from map of strings specifying argument names as keys in map
	 * @param arguments
	 * @return fluent api
	 */
	public CgBuildParameters newStringArguments(Map<String,String> arguments) {
		for(Map.Entry<String,String> entry : arguments.entrySet()) {
			this.newArgument(entry.getKey(), entry.getValue());
		}
		return this;
	}

	/**
	 * Returns a checksum string for the argument values; requires validation to have run.
	 * @return hex SHA-256 digest of the arguments' name=value lines, in name order
	 */
	public String checksum() {
		// Throws until validate has succeeded since the last change to parameters or arguments.
		if(!this.validated) {
			throw new IllegalStateException("Cannot use argument values before validation is run.");
		}
		return DigestUtils.sha256Hex(this.arguments.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + entry.getValue().getParameter().getValueAsString(null)).collect(Collectors.joining("\n")));
	}

	/**
	 * Returns sorted map of arguments
	 * @return sorted copy of the map of arguments
	 */
	public TreeMap<String, AdmArgument> getArguments() {
		TreeMap<String,AdmArgument> retVal = new TreeMap<String,AdmArgument>();
		retVal.putAll(this.arguments);
		return retVal;
	}

	/**
	 * Returns sorted map of defined parameters
	 * @return sorted copy of the map of defined parameters
	 */
	public TreeMap<String, AdmParameter> getParameters() {
		TreeMap<String,AdmParameter> retVal = new TreeMap<String,AdmParameter>();
		retVal.putAll(this.parameters);
		return retVal;
	}

	/**
	 * Adopts the same parameter definitions from other instance of build parameters, but not adopts arguments
	 * @param otherInstance other instance
	 * @param paramNames names of parameters to adopt. if null, all parameters are adopted
	 * @return this
	 */
	public CgBuildParameters adoptParameters(CgBuildParameters otherInstance, Set<String> paramNames) {
		if(otherInstance == null) {
			throw new IllegalArgumentException("'otherInstance' cannot be null.");
		}
		Set<String> finalParamNames = paramNames;
		if(paramNames == null) {			
			// This uses the other instance's live key set, so passing this same instance as
			// otherInstance would change the set while it is iterated.
			finalParamNames = otherInstance.parameters.keySet();
		}
		for(String name : finalParamNames) {
			AdmParameter otherParameter = otherInstance.parameters.get(name);
			if(otherParameter == null) {
				throw new IllegalArgumentException("'otherInstance' does not define parameter '" + name + "'.");
			}
			adoptParameter(otherParameter);
		}
		return this;
	}

	private AdmParameter adoptParameter(AdmParameter otherParameter) {
		AdmParameter parameter;
		if(otherParameter.types != null) {
			// The parameter kind is chosen by which array is set; the two constructors
			// guarantee exactly one of types or choices is non-null.
			parameter = this.newParameter(otherParameter.name, otherParameter.description, otherParameter.types, otherParameter.required, otherParameter.defaultValue);
		}
		else {
			parameter = this.newParameter(otherParameter.name, otherParameter.description, otherParameter.choices, otherParameter.required, otherParameter.defaultValue);
		}
		parameter.additionalData.putAll(otherParameter.additionalData);
		// The converter object is shared with the source parameter rather than duplicated.
		parameter.setArgumentValueConverter(otherParameter.argumentValueConverter);
		for(String alias : otherParameter.aliases) {
			parameter.setAlias(alias);
		}
		return parameter;
	}

	/**
	 * Converts parameters to a map for easy reading or use as structured data
	 * @return map of parameter names to their map representation
	 */
	public Map<String,Map<String,Object>> paramsToMap() {
		TreeMap<String,Map<String,Object>> retVal = new TreeMap<String,Map<String,Object>>();
		for(AdmParameter parameter : this.parameters.values()) {
			retVal.put(parameter.getName(), parameter.toMap());
		}
		return retVal;
	}

}
