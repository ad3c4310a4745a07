/*
 * A dialog that asks the web service which command types a device supports, lists them in a
 * spinner and sends the chosen command to that device. The device id comes from the "deviceID"
 * argument, a string parsed as a long. Each spinner row carries its raw command type as the view
 * tag, and both the selection listener and the send button read that tag. Two image buttons send a
 * fixed engineStop or engineResume command and close the dialog on success; they are hidden when
 * fewer than two types come back. A successful send shows a toast and plays a sound whose player
 * releases itself when it finishes.
 */
package com.privalio.gpstracking.Dialog;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.Command;
import com.privalio.gpstracking.Model.CommandType;
import com.privalio.gpstracking.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SendDeviceCommand extends DialogFragment {
    /**
     * Same value as the literal read in onCreateView, so a caller must put the device id as a
     * String under this key.
     */
    public static final String EXTRA_DEVICE_ID = "deviceID";
    /**
     * Maps server command type keys to string resource ids. getI10nString shows any type not
     * listed here by its raw key.
     */
    private static Map<String, Integer> i10nMapping = new HashMap<>();


    static {
        i10nMapping.put("alarmArm", R.string.command_alarm_arm);
        i10nMapping.put("alarmDisarm", R.string.command_alarm_disarm);
        i10nMapping.put("engineStop", R.string.command_engine_stop);
        i10nMapping.put("engineResume", R.string.command_engine_resume);
        i10nMapping.put("positionPeriodic", R.string.command_position_periodic);
        i10nMapping.put("custom", R.string.custom);
        i10nMapping.put("requestPhoto", R.string.command_request_photo);
        i10nMapping.put("positionSingle", R.string.command_position_single);
        i10nMapping.put("positionStop", R.string.command_position_stop);
    }
    /**
     * Stop and resume image buttons. Each sends its own fixed command type whatever the spinner
     * shows.
     */
    private View bloqueio;
    private View desbloqueio;

    private Spinner commandsSpinner;
    private View sendButton;
    private EditText customCommand;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_send_device_command, container, false);
        commandsSpinner = view.findViewById(R.id.commands);
        sendButton = view.findViewById(R.id.button_send);
        customCommand = view.findViewById(R.id.custom_command);
        bloqueio = view.findViewById(R.id.imageButtonStop);
        desbloqueio = view.findViewById(R.id.imageButtonResume);




        // The argument must hold a decimal long. If it is missing, getString gives null and
        // Long.parseLong throws NumberFormatException.
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        MainApplication app = (MainApplication) getActivity().getApplication();
        // The request is asynchronous, so the spinner has no adapter until it returns.
        app.getService().getCommandTypes(deviceId).enqueue(new WebServiceCallback<List<CommandType>>(getActivity()) {
            @Override
            public void onSuccess(Response<List<CommandType>> response) {
                List<CommandTypeDataHolder> dataHolders = new ArrayList<>();
                for (CommandType commandType : response.body()) {
                    String name = getI10nString(commandType.getType());
                    dataHolders.add(new CommandTypeDataHolder(commandType.getType(), name));
                }
                // With zero or one supported types both image buttons are hidden. Example: a
                // device reporting only "custom" gives one holder, so neither button shows.
                // Nothing here makes them visible again.
                if(dataHolders.size() < 2) {
                    bloqueio.setVisibility(View.INVISIBLE);
                    desbloqueio.setVisibility(View.INVISIBLE);
                }
                // CommandTypeAdapter.getView stores each holder's type as the tag of its row view.
                commandsSpinner.setAdapter(new CommandTypeAdapter(dataHolders));
            }
        });



        commandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The type is read from the tag of the displayed row view, not from the adapter
                // item. The free-text field shows only for "custom".
                String type = (String) commandsSpinner.getSelectedView().getTag();
                if (type.equals("custom")) {
                    customCommand.setVisibility(View.VISIBLE);
                }
                else {
                    customCommand.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Nothing is sent until the command types have loaded and one is selected.
                if (commandsSpinner.getSelectedView() == null) {
                    return;
                }
                Command command = new Command();
                command.setDeviceId(deviceId);

                String type = (String) commandsSpinner.getSelectedView().getTag();
                if (type.equals("custom")) {
                    // Only a custom command carries payload, as the "data" attribute. Every other
                    // type is sent with just its type and device id.
                    command.set("data", customCommand.getText().toString());
                }

                command.setType(type);
                MainApplication app = (MainApplication) getActivity().getApplication();
                app.getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        // A dialog closed before the answer has nothing left to show it on.
                        if (getActivity() == null) {
                            return;
                        }
                        // Clears the custom text for the next command. Unlike the two image
                        // buttons, this path leaves the dialog open.
                        customCommand.setText(null);
                        Toast.makeText(getActivity(), R.string.command_sent, Toast.LENGTH_LONG).show();
                        MediaPlayer sound = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.bloqueio);
                        // The player releases itself on completion, so no reference to it is kept.
                        sound.setOnCompletionListener(MediaPlayer::release);
                        sound.start();
                    }
                });
            }


        });
        // Sends engineResume. On success it shows a toast, plays the resume sound and closes the
        // dialog. Errors from the sound are caught and printed, so dismiss still runs.
        desbloqueio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Command command = new Command();
                command.setDeviceId(deviceId);
                command.setType("engineResume");
                MainApplication app = (MainApplication) getActivity().getApplication();
                app.getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), "Comando DESBLOQUEIO Enviado por GPRS", Toast.LENGTH_LONG).show();
                        try {
                            MediaPlayer sound = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.desbloqueio);
                            sound.setOnCompletionListener(MediaPlayer::release);
                            sound.start();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismiss();
                    }
                });
            }
        });
        // Mirrors the resume button for engineStop, using the same sound as the send button.
        bloqueio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command command = new Command();
                command.setDeviceId(deviceId);
                command.setType("engineStop");
                MainApplication app = (MainApplication) getActivity().getApplication();
                app.getService().sendCommand(command).enqueue(new WebServiceCallback<Command>(getActivity()) {
                    @Override
                    public void onSuccess(Response<Command> response) {
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), "Comando BLOQUEIO Enviado por GPRS", Toast.LENGTH_LONG).show();
                        try{
                            MediaPlayer sound = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.bloqueio);
                            sound.setOnCompletionListener(MediaPlayer::release);
                            sound.start();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismiss();
                    }
                });
            }
        });

        return view;
    }


    /**
     * Backed by the spinner dropdown item layout with text1 as its text view. The dropdown rows,
     * which use the ArrayAdapter default, show toString(), which is the holder's name.
     */
    class CommandTypeAdapter extends ArrayAdapter<CommandTypeDataHolder> {



        CommandTypeAdapter(List<CommandTypeDataHolder> list) {
            super(getActivity(), R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, list);

        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // super.getView reuses convertView and fills text1 from toString. The explicit setText
            // below writes the same name.
            View view = super.getView(position, convertView, parent);
            CommandTypeDataHolder data = getItem(position);
            ImageButton stopBtn = view.findViewById(R.id.imageButtonStop);
            ImageButton resumeBtn = view.findViewById(R.id.imageButtonResume);

            ((TextView) view.findViewById(android.R.id.text1)).setText(data.name);
            // The tag is the only link from a displayed row back to its command type.
            view.setTag(data.type);
            return view;

        }
    }

    /**
     * Pairs a server type key with its display label. toString returns the label so ArrayAdapter
     * renders it.
     */
    static class CommandTypeDataHolder {
        private String type;
        private String name;

        public CommandTypeDataHolder(String type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Returns the localized label when the type is in i10nMapping and the resource resolves.
     * Otherwise it returns the type unchanged. Example: "engineStop" gives the text of
     * command_engine_stop, and a key not in the map comes back as is.
     */
    private String getI10nString(String commandType) {
        String string = commandType;
        Integer id = i10nMapping.get(commandType);
        if (id != null) {
            try {
                string = getActivity().getResources().getText(id).toString();
            }
            catch (Resources.NotFoundException e) {
                // A missing resource is logged under the class's simple name, and the raw key is
                // kept.
                Log.w(SendDeviceCommand.class.getSimpleName(), e);
            }
        }
        return string;
    }


}
