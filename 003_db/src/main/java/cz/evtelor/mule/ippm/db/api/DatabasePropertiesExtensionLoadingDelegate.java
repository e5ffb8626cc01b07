/*
 * Declares the extension's XML DSL and its single config element, along with the parameters that
 * the properties factory reads. accept builds the namespace from the location constants and the
 * schema location as that namespace followed by the schema version and the XSD file name. It then
 * adds each parameter to the default group. The parameter and element names are package-private
 * constants, so the factory reads values under exactly these names.
 */
package cz.evtelor.mule.ippm.db.api;

import java.util.HashSet;
import java.util.Set;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.api.meta.model.declaration.fluent.ConfigurationDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ParameterGroupDeclarer;
import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.ExtensionLoadingDelegate;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * All module configuration is done here.
 * 
 */
public class DatabasePropertiesExtensionLoadingDelegate implements ExtensionLoadingDelegate {

	private static final String VERSION = "1.0.0"; 

	/**
	 * These parameter names are the keys the factory passes to getStringParameter, so renaming one
	 * here changes what the factory reads.
	 */
	static final String VALUE_INDEX = "value-index";

	static final String KEY_INDEX = "key-index";

	static final String SQL_QUERY = "sql-query";

	static final String PASSWORD = "password";

	static final String USERNAME = "username";

	static final String CONNECTION_URL = "connection-url";

	static final String DRIVER_CLASS = "driver-class";

	static final String FILE_NAME = "file-name";

	static final String EXTENSION_NAME = "Database Configuration Properties Provider";

	/**
	 * Also used in the factory's component identifier; changing it changes which element the
	 * factory handles.
	 */
	static final String EXTENSION_PREFIX_NAMESPACE = "idpp";

	public static final String XSD_FILE_NAME = "mule-idpp.xsd";

	private static final String UNESCAPED_LOCATION_PREFIX = "http://";

	private static final String SCHEMA_LOCATION = "www.vendor.example/schema/mule/props/db";

	private static final String SCHEMA_VERSION = "current";

	/**
	 * The factory's identifier also uses this element name.
	 */
	static final String CONFIG_ELEMENT = "config";

	@Override
	public void accept(final ExtensionDeclarer extensionDeclarer, final ExtensionLoadingContext context) {
		XmlDslModel.XmlDslModelBuilder builder = XmlDslModel.builder();
		// The namespace is the prefix constant joined with the location, and the schema location
		// appends "/current/" and the XSD file name to it.
		ConfigurationDeclarer configurationDeclarer = extensionDeclarer.withXmlDsl(builder.setPrefix(EXTENSION_PREFIX_NAMESPACE).setNamespace(UNESCAPED_LOCATION_PREFIX + SCHEMA_LOCATION)
				.setSchemaVersion(VERSION).setXsdFileName(XSD_FILE_NAME).setSchemaLocation(String.format("%s/%s/%s", UNESCAPED_LOCATION_PREFIX + SCHEMA_LOCATION, SCHEMA_VERSION, XSD_FILE_NAME))
				.build()).named(EXTENSION_NAME).describedAs("Database Configuration Properties Provider").withCategory(Category.COMMUNITY).onVersion(VERSION).fromVendor("Example Vendor")
				.withConfig(CONFIG_ELEMENT);

		// The runtime Java versions are 8, 11 and 17; the 4.1.1 declarer has no place to declare them.
		Set<String> javaVersions = new HashSet<>();
		javaVersions.add(JavaVersion.JAVA_8.version());
		javaVersions.add(JavaVersion.JAVA_11.version());
		javaVersions.add(JavaVersion.JAVA_17.version());

		ParameterGroupDeclarer<?> defaultParameterGroup = configurationDeclarer.onDefaultParameterGroup();

		// Every parameter disables expressions, so values arrive as literal strings and only the
		// factory's file:: lookup alters them.
		defaultParameterGroup
				.withRequiredParameter(DRIVER_CLASS).ofType(BaseTypeBuilder.create(MetadataFormat.JAVA).stringType().build()).withExpressionSupport(ExpressionSupport.NOT_SUPPORTED)
				.describedAs("JDBC driver class.");
		defaultParameterGroup
				.withRequiredParameter(CONNECTION_URL).ofType(BaseTypeBuilder.create(MetadataFormat.JAVA).stringType().build()).withExpressionSupport(ExpressionSupport.NOT_SUPPORTED)
				.describedAs("JDBC connection URL.");
		// Username and password are optional; when absent they reach the driver manager as null.
		defaultParameterGroup
				.withOptionalParameter(USERNAME).ofType(BaseTypeBuilder.create(MetadataFormat.JAVA).stringType().build()).withExpressionSupport(ExpressionSupport.NOT_SUPPORTED)
				.describedAs("Database username.");
		defaultParameterGroup
				.withOptionalParameter(PASSWORD).ofType(BaseTypeBuilder.create(MetadataFormat.JAVA).stringType().build()).withExpressionSupport(ExpressionSupport.NOT_SUPPORTED)
				.describedAs("Database password.");
		defaultParameterGroup
				.withRequiredParameter(SQL_QUERY).ofType(BaseTypeBuilder.create(MetadataFormat.JAVA).stringType().build()).withExpressionSupport(ExpressionSupport.NOT_SUPPORTED)
				.describedAs("SQL statement for selecting properties.");
		// The 1 to maximum integer range fits JDBC's 1-based columns, although the factory still
		// parses the value from a string.
		defaultParameterGroup
				.withRequiredParameter(KEY_INDEX).ofType(BaseTypeBuilder.create(MetadataFormat.JAVA).numberType().integer().range(1, Integer.MAX_VALUE).build())
				.withExpressionSupport(ExpressionSupport.NOT_SUPPORTED).describedAs("JDBC resultset index from where to take the keys.");
		defaultParameterGroup
				.withRequiredParameter(VALUE_INDEX).ofType(BaseTypeBuilder.create(MetadataFormat.JAVA).numberType().integer().range(1, Integer.MAX_VALUE).build())
				.withExpressionSupport(ExpressionSupport.NOT_SUPPORTED).describedAs("JDBC resultset index from where to take the values.");
		// When this is blank the factory loads no file, and any file:: parameter resolves to null.
		defaultParameterGroup
				.withOptionalParameter(FILE_NAME).ofType(BaseTypeBuilder.create(MetadataFormat.JAVA).stringType().build()).withExpressionSupport(ExpressionSupport.NOT_SUPPORTED)
				.describedAs("Placeholders file for subtition of the database configuration provider.");
	}
}
