/*
 * Builds the MIME body of an outgoing email from a message text and its stored attachments.
 * Attachments are split by their leading bytes into inline images and plain files. The text is
 * HTML-escaped and wrapped in a document where each image gets a div that points to a content ID.
 * Images then go into a multipart/related part beside the HTML, or the HTML goes straight into the
 * mixed part when there are none, and plain files follow as downloadable parts. WebP images are
 * re-encoded as JPEG before embedding.
 */
package obvatia.utils;

import obvatia.entities.MessageAttachment;
import obvatia.entities.MessageEmail;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Component;

/**
 * Holds no instance fields; every call builds its own lists, body text and multiparts.
 */
@Component
public class AttachmentProcessor {

    /**
     * Stored as full MIME types, so "png" becomes "image/png" and entries compare directly with
     * what getImageMimeType returns.
     */
    private static final List<String> acceptedPictureFormats = Stream.of(
            "jpg",
            "jpeg",
            "png",
            "gif", //TODO: Not sure about this one.
            "bmp",
            "webp"
    ).map(f -> "image/" + f).toList();

    // Magic number constants for image type detection
    private static final byte[] JPEG_MAGIC = {(byte)0xFF, (byte)0xD8, (byte)0xFF};
    private static final byte[] PNG_MAGIC = {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final byte[] GIF87A_MAGIC = {'G', 'I', 'F', '8', '7', 'a'};
    private static final byte[] GIF89A_MAGIC = {'G', 'I', 'F', '8', '9', 'a'};
    private static final byte[] BMP_MAGIC = {'B', 'M'};
    private static final byte[] WEBP_RIFF = {'R', 'I', 'F', 'F'};
    private static final byte[] WEBP_WEBP = {'W', 'E', 'B', 'P'};

    /**
     * Only the content is set on mimeMessage, replacing whatever was there with a multipart/mixed
     * tree. IOException comes from WebP conversion and MessagingException from building parts.
     */
    public void buildEmailWithAttachments(MimeMessage mimeMessage, MessageEmail messageEmail, List<MessageAttachment> msgAttachments)
            throws MessagingException, IOException {

        // containers for different types
        List<MessageAttachment> imageAttachments = new ArrayList<>();
        List<MessageAttachment> regularAttachments = new ArrayList<>();

        // An attachment whose blob is null goes into neither list, so it is left out of the email.
        sortAttachmentsByType(msgAttachments, imageAttachments, regularAttachments);

        // Create multipart for the entire message
        MimeMultipart mixedMultiPart = new MimeMultipart("mixed");

        // Build the email body
        StringBuilder emailBody = new StringBuilder();
        emailBody.append("<!DOCTYPE html>");
        emailBody.append("<html>");
        emailBody.append("<head>");
        emailBody.append("<meta charset=\"UTF-8\">");
        emailBody.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
        emailBody.append("</head>");
        emailBody.append("<body>");
        // Message
        emailBody.append(escapeHtml(messageEmail.getMessage()).replace("\n", "<br/>"));

        // Add embedded images to HTML content
        List<ProcessedImage> processedImages = generateHtmlWithImages(imageAttachments, emailBody);

        // Add embedded images to multipart
        if( ! processedImages.isEmpty() ) {
            // Images need a related part holding both the HTML and the image parts so that the
            // cid: references in the HTML resolve to them.
            addImagesToMultiPart(emailBody, processedImages, mixedMultiPart);
        } else {
            constructMultiPartWithoutImages(emailBody, mixedMultiPart);
        }

        // Add regular attachments (non-image files)
        attachRegularAttachmentsToMultiPart(regularAttachments, mixedMultiPart);

        // Set the content of the email
        mimeMessage.setContent(mixedMultiPart);
    }

    /**
     * Routing uses the detected bytes, not the file name: a PDF named photo.png still lands in
     * regularAttachments because its bytes match no image signature.
     */
    private static void sortAttachmentsByType(List<MessageAttachment> msgAttachments, List<MessageAttachment> imageAttachments, List<MessageAttachment> regularAttachments) {
        for(MessageAttachment msgAttachment : msgAttachments) {
            if (msgAttachment.getAttachementBlob() != null) {
                // Determine if it's an image based on content type
                String imageContentType = getImageMimeType(msgAttachment.getAttachementBlob());
                if (isImageContentType(imageContentType)) {
                    if (acceptedPictureFormats.contains(imageContentType)) {
                        imageAttachments.add(msgAttachment);
                    }
                } else {
                    regularAttachments.add(msgAttachment);
                }
            }
        }
    }

    /**
     * The message may contain "#E" placeholders, which survive escaping. For example, the text "A
     * #E B #E C #E" with two images becomes A, image_cid_1, B, image_cid_2, C, and the third
     * placeholder is deleted. If the text is "A #E" with three images, the first image fills the
     * placeholder and the other two are appended after the text. The returned list keeps
     * attachment order and matches the ids used in the HTML.
     */
    private static List<ProcessedImage> generateHtmlWithImages(List<MessageAttachment> imageAttachments, StringBuilder emailBody) throws IOException {
        List<ProcessedImage> processedImages = new ArrayList<>();
        int imageCounter = 1;
        String placeHolder = "#E";

        for (MessageAttachment messageAttachment : imageAttachments) {
            // Get the image data(byte[])
            byte[] attachmentResource = messageAttachment.getAttachementBlob();

            String fileName = messageAttachment.getAttachementName();
            String imageContentType = getImageMimeType(attachmentResource);

            // The bytes are detected again here because the list carries only attachments. For
            // example, "photo.WEBP" becomes "photo.jpg" since the extension check ignores case. A
            // name without a .webp ending keeps its name even though the data is now JPEG.
            if("image/webp".equals(imageContentType)) {
                attachmentResource = convertWebPToJPEG(attachmentResource);
                imageContentType = "image/jpeg";
                // Change file extension in the name
                if(fileName.toLowerCase().endsWith(".webp")){
                    fileName = fileName.substring(0, fileName.lastIndexOf("."))+".jpg";
                }
            }

            // The counter starts at 1 on each call, so ids are unique only within one email, which
            // is all the cid: references need.
            String contentId = "image_cid_" + imageCounter++;

            // Append image to the HTML content
            StringBuilder imageDiv = new StringBuilder();
            imageDiv.append("<div style=\"margin: 10px 0;\">");
            imageDiv.append("<img src=\"cid:").append(contentId).append("\" ");
            imageDiv.append("width=\"300\" ");  // Set the desired width
            imageDiv.append("style=\"display: block;\" ");
            imageDiv.append("alt=\"").append(escapeHtml(fileName)).append("\">");
            imageDiv.append("</div>");

            // The search always starts from the beginning, so each image takes the earliest
            // placeholder still left.
            int placeHolderIndex = emailBody.indexOf(placeHolder);

            if(placeHolderIndex != -1){
                emailBody.replace(
                        placeHolderIndex,
                        placeHolderIndex + placeHolder.length(),
                        imageDiv.toString()
                );
            } else {
                emailBody.append(imageDiv);
            }

            // Store images for later processing
            processedImages.add(new ProcessedImage(contentId, imageContentType, fileName, attachmentResource));
        }

        // Remove placeholders that were not filled with an image
        int placeholderIndex;
        // This runs after all images are placed, so only placeholders beyond the image count are
        // removed. With no images, every placeholder is removed.
        while ((placeholderIndex = emailBody.indexOf(placeHolder)) != -1) {

            emailBody.delete(placeholderIndex, placeholderIndex + placeHolder.length());
        }

        // The closing tags are added here even when there are no images, so both multipart
        // builders receive a complete document.
        emailBody.append("</body>");
        emailBody.append("</html>");

        return processedImages;
    }

    private static void addImagesToMultiPart(StringBuilder emailBody, List<ProcessedImage> processedImages, MimeMultipart mixedMultiPart) throws MessagingException {
        MimeMultipart relatedMultiPart = new MimeMultipart("related");

        // Add HTML content
        MimeBodyPart htmlBodyPart = new MimeBodyPart();
        htmlBodyPart.setContent(emailBody.toString(), "text/html; charset=UTF-8");
        relatedMultiPart.addBodyPart(htmlBodyPart);

        // Add embedded images
        for (ProcessedImage processedImage : processedImages) {
            // The Content-ID header value needs angle brackets, while the cid: URL in the HTML
            // uses the bare id. The inline disposition keeps images shown in the body rather than
            // listed as attachments.
            MimeBodyPart imageBodyPart = new MimeBodyPart();

            // Create DataSource from image data
            DataSource dataSource = new ByteArrayDataSource(processedImage.data, processedImage.contentType);
            imageBodyPart.setDataHandler(new DataHandler(dataSource));

            // Set content ID for HTML reference
            imageBodyPart.setContentID("<" + processedImage.contentId + ">");

            // Set other headers
            imageBodyPart.setDisposition("inline");

            relatedMultiPart.addBodyPart(imageBodyPart);
        }

        // Add related multipart to mixed multipart
        MimeBodyPart relatedBodyPart = new MimeBodyPart();
        // A multipart cannot be added to another multipart directly, so the related part is
        // wrapped in a body part first.
        relatedBodyPart.setContent(relatedMultiPart);
        mixedMultiPart.addBodyPart(relatedBodyPart);
    }

    private static void constructMultiPartWithoutImages(StringBuilder emailBody, MimeMultipart mixedMultiPart) throws MessagingException {
        // Add HTML content
        MimeBodyPart htmlBodyPart = new MimeBodyPart();
        htmlBodyPart.setContent(emailBody.toString(), "text/html; charset=UTF-8");
        mixedMultiPart.addBodyPart(htmlBodyPart);
    }

    /**
     * Each plain file is sent as application/octet-stream under its stored name, whatever its real
     * type, and is added after the HTML or related part.
     */
    private static void attachRegularAttachmentsToMultiPart(List<MessageAttachment> regularAttachments, MimeMultipart mixedMultiPart) throws MessagingException {
        for (MessageAttachment messageAttachment : regularAttachments) {
            MimeBodyPart regAttachmentBodyPart = new MimeBodyPart();

            // Create DataSource from attachment data
            DataSource dataSource = new ByteArrayDataSource(
                    messageAttachment.getAttachementBlob(),
                    "application/octet-stream" // Generic type for non-image files
            );

            regAttachmentBodyPart.setDataHandler(new DataHandler(dataSource));
            regAttachmentBodyPart.setFileName(messageAttachment.getAttachementName());
            regAttachmentBodyPart.setDisposition("attachment");
            regAttachmentBodyPart.addHeader("Content-Transfer-Encoding", "base64");
            mixedMultiPart.addBodyPart(regAttachmentBodyPart);
        }
    }

    /**
     * Checks run in a fixed order and the first match wins. WebP needs "RIFF" at offset 0 and
     * "WEBP" at offset 8, so it can only match input of at least 12 bytes.
     */
    private static String detectMimeTypeFromBytes(byte[] bytes) {
        if (matchesSignature(bytes, JPEG_MAGIC, 0)) {
            return "image/jpeg";
        } else if (matchesSignature(bytes, PNG_MAGIC, 0)) {
            return "image/png";
        } else if (matchesSignature(bytes, GIF87A_MAGIC, 0) || matchesSignature(bytes, GIF89A_MAGIC, 0)) {
            return "image/gif";
        } else if (matchesSignature(bytes, BMP_MAGIC, 0)) {
            return "image/bmp";
        } else if (matchesSignature(bytes, WEBP_RIFF, 0) && matchesSignature(bytes, WEBP_WEBP, 8)) {
            return "image/webp";
        }

        return null; // Not a valid image, could be regular file
    }

    private static boolean matchesSignature(byte[] data, byte[] signature, int offset) {
        // A signature running past the end of the data counts as no match instead of throwing an
        // index error.
        if (data.length < offset + signature.length) {
            return false;
        }

        for (int i = 0; i < signature.length; i++) {
            if (data[offset + i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    public static String getImageMimeType(byte[] resource) {
        // Input shorter than 8 bytes is never treated as an image, even if its first bytes match a
        // shorter signature, so a 5-byte file starting with "BM" goes out as a regular attachment.
        if (resource == null || resource.length < 8) { // Need at least 8 bytes for headers
            return "application/octet-stream";
        }

        String detectedMimeType = detectMimeTypeFromBytes(resource);

        return detectedMimeType != null ? detectedMimeType : "application/octet-stream";
    }

    /**
     * Input that no ImageIO reader present at runtime can decode throws IOException. JPEG has no
     * alpha channel, so transparent areas become white.
     */
    public static byte[] convertWebPToJPEG(byte[] webpResource) throws IOException {
        // Read WebP image
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(webpResource));
        if (image == null) {
            throw new IOException("The WebP image could not be read");
        }
        // An RGB target without an alpha channel is used because the result is written as JPEG.
        BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgbImage.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);

        // Convert to JPEG
        ByteArrayOutputStream jpegOutput = new ByteArrayOutputStream();
        ImageIO.write(rgbImage, "JPEG", jpegOutput);

        return jpegOutput.toByteArray();
    }

    private static boolean isImageContentType(String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    /**
     * Escapes the five HTML-special characters. It is used for the message text before newlines
     * become <br/>, so the inserted tags are not escaped, and for file names inside the alt
     * attribute.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }


    // Helper class to track processed images
    private record ProcessedImage(String contentId, String contentType, String fileName, byte[] data) {
    }

}
