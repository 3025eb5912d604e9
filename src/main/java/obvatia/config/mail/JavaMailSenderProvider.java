/*
 * Looks up the JavaMailSender bean lazily, on each call, through Spring's ObjectProvider.
 */
package obvatia.config.mail;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

@Component
public class JavaMailSenderProvider {

    private final ObjectProvider<JavaMailSender> provider;

    public JavaMailSenderProvider(ObjectProvider<JavaMailSender> provider) {
        this.provider = provider;
    }

    /**
     * getIfAvailable returns null when no JavaMailSender bean exists, so callers must check the
     * result.
     */
    public JavaMailSender getJavaMailSenderInstance(){
        return provider.getIfAvailable();
    }


}
