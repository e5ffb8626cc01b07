/*
 * Borrows one license for this component when it starts and returns it when it is disposed.
 * afterPropertiesSet is reached through @PostConstruct or through Mule's initialise. It fills in
 * the component name, the version read from a plugin resource and the application name, then
 * borrows. The licenseBorrowed flag stops a second start from borrowing again. The flag also lets
 * dispose and destroy release at most once per borrow.
 */
package cz.evtelor.mule.ilm.internal;

import cz.evtelor.mule.license.api.AbstractLicenseHelper;
import cz.evtelor.mule.license.api.exception.LicenseManagementException;
import cz.evtelor.mule.license.api.exception.NoLicenseAvailableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.el.ExpressionManager;

public class IlmLicenseHelper extends AbstractLicenseHelper implements Disposable, Initialisable
{
	/**
	 * Inject Expression Manager
	 */
	@Inject
	private ExpressionManager expressionManager;
	
	/**
	 * Borrow flag
	 */
	private boolean licenseBorrowed = false;
	
	
	/**
	 * Returns the borrowed license back to the license pool.
	 */
	public void destroy()
	{
		// With nothing borrowed there is nothing to return, so a repeated call does nothing.
		if (licenseBorrowed)
		{
			LOGGER.debug("Returning license {} back to the pool.", currentLicense);
			try
			{
				if (licenseManager.release(currentLicense, componentName, componentVersion, applicationName))
				{
					LOGGER.info("The license {} has been returned back to the license pool.", currentLicense);
				}
				else
				{
					LOGGER.warn("Failed to return the license {} back to the license pool.", currentLicense);
				}
			}
			catch (LicenseManagementException e)
			{
				LOGGER.error("Failed to return license back to the pool.", e);
			}
			finally
			{
				// The flag is cleared even when release returns false or throws, so a later
				// dispose does not release the same license again.
				licenseBorrowed = false;
			}
		}
	}

	@Override
	@PostConstruct
	public void afterPropertiesSet() throws Exception
	{
		if (!licenseBorrowed)
		{
			try
			{
				LOGGER.info("Initializing license helper");
				super.afterPropertiesSet();
				final BindingContext.Builder contextBuilder = BindingContext.builder();
				
				componentName = "ILM";
				componentVersion = readVersion();
				// Evaluates the expression with an empty binding context to get the deployed
				// application's name, which is passed to both borrow and release.
				applicationName = (String) expressionManager.evaluate("#[app.name]", contextBuilder.build()).getValue();
				
				LOGGER.debug("License helper {}", this);
				
				currentLicense = this.licenseManager.borrow(componentName, componentVersion, applicationName);
				// Set only after borrow returns normally, so a failed borrow leaves the flag false
				// and the next start tries again.
				licenseBorrowed = true;
	
				LOGGER.info("Initializing license helper done {}", this);
			}
			catch (NoLicenseAvailableException e)
			{
				throw new RuntimeException(e);
			}
			catch (LicenseManagementException e)
			{
				throw new RuntimeException(e);
			}
			catch (Exception e)
			{
				// Every failure, including both license exceptions above, surfaces as an unchecked
				// RuntimeException wrapping the original cause.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Reads version from the resource below within the plugin JAR.
	 * 
	 * @return The version of the consumer read from the resource
	 * 
	 * @throws URISyntaxException The URI syntax exception
	 * @throws IOException The I/O exception
	 */
	private String readVersion() throws URISyntaxException, IOException
	{
		ClassLoader classLoader = getClass().getClassLoader();
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(classLoader.getResourceAsStream("version"), "UTF-8")))
		{
			// Only the first line of the resource is used as the version; an empty resource yields
			// null.
			return br.readLine();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("IlmLicenseHelper [applicationName=");
		builder.append(applicationName);
		builder.append(", componentName=");
		builder.append(componentName);
		builder.append(", componentVersion=");
		builder.append(componentVersion);
		builder.append(", currentLicense=");
		builder.append(currentLicense);
		builder.append("]");
		return builder.toString();
	}
	@Override
	public void initialise() throws InitialisationException
	{
		if (!licenseBorrowed)
		{
			try 
			{
				// afterPropertiesSet already wraps its failures in RuntimeException, so the
				// InitialisationException carries that wrapper as its cause.
				afterPropertiesSet();
			} 
			catch (Exception e) 
			{
				throw new InitialisationException(e, this);
			}
		}
	}

	@Override
	public void dispose()
	{
		if (licenseBorrowed)
		{
			destroy();
		}
	}
}
