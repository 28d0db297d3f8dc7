/*
 * Draws a dimmed overlay on top of an ExoPlayer, with a title, a buffering spinner, a progress bar
 * and five transport buttons, and turns touch and D-pad input into seeks, play/pause, show/hide
 * and focus moves. Compose state mirrors the player in two ways: a listener pushes buffering
 * changes, and a one-second loop polls position, duration and play state. Every input bumps a
 * shared userActionCount so that the four-second auto-hide starts over. pendingFocusTarget passes
 * focus to the play button or the progress bar once they are composed. D-pad seeks on the bar add
 * up in seekTargetPosition and reach the player only after 350 ms without another press.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.ClickableSurfaceDefaults
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The root Box sees every key press first through onPreviewKeyEvent, so the handlers on the
 * progress bar and the button row only get keys that the root leaves unconsumed by returning
 * false. onNext and onPrevious default to no-ops, which leaves those two buttons focusable but
 * inert.
 */
@OptIn(UnstableApi::class)
@Composable
fun CustomPlayerOverlay(
    exoPlayer: ExoPlayer,
    title: String,
    onClose: () -> Unit,
    onNext: () -> Unit = {},
    onPrevious: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The overlay starts out visible, so the controls show as soon as playback opens.
    var isOverlayVisible by remember { mutableStateOf(true) }
    // The value of this counter is never read. Only its changes matter: each increment restarts
    // the auto-hide effect keyed on it.
    var userActionCount by remember { mutableIntStateOf(0) }

    // These initial values come from the player at first composition and are then kept current by
    // the listener and the polling loop below.
    var isPlaying by remember { mutableStateOf(exoPlayer.isPlaying) }
    var currentPosition by remember { mutableStateOf(exoPlayer.currentPosition) }
    // ExoPlayer reports an unknown duration as C.TIME_UNSET, which is negative, so it is clamped
    // to 0 here. Every tap, drag and fill calculation checks duration > 0 and does nothing while
    // the duration is unknown.
    var duration by remember { mutableStateOf(exoPlayer.duration.coerceAtLeast(0L)) }
    var seekTargetPosition by remember { mutableStateOf<Long?>(null) } // Target for seeking with debounce
    // Only this flag is pushed by a listener; the other player fields are polled.
    var isBuffering by remember { mutableStateOf(exoPlayer.playbackState == Player.STATE_BUFFERING) }

    // Listener para sincronizar o estado de buffering com o ExoPlayer
    DisposableEffect(exoPlayer) {
        // onPlaybackStateChanged fires on every state transition, so isBuffering becomes false
        // again on READY, ENDED or IDLE.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering = playbackState == Player.STATE_BUFFERING
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            // The listener is removed on disposal or when exoPlayer changes identity, so a
            // replaced player never writes into this composition's state.
            exoPlayer.removeListener(listener)
        }
    }

    // Requesters e estados de foco
    val backgroundFocusRequester = remember { FocusRequester() }
    // Each requester is attached to exactly one focusable node below; requesting focus on one
    // whose node is not composed throws, which is why each call is wrapped in try or runCatching.
    val progressBarFocusRequester = remember { FocusRequester() }
    val playButtonFocusRequester = remember { FocusRequester() }
    // These three flags are what the root key handler reads to decide which area owns the D-pad.
    // backgroundFocused is written but not read elsewhere in this function.
    var backgroundFocused by remember { mutableStateOf(false) }
    var progressFocused by remember { mutableStateOf(false) }
    var controlsFocused by remember { mutableStateOf(false) }
    // The four button requesters form the left/right focus chain prev, rewind, play, forward, next
    // that the button row's key handler walks.
    val prevFocusRequester = remember { FocusRequester() }
    val rewindFocusRequester = remember { FocusRequester() }
    val forwardFocusRequester = remember { FocusRequester() }
    val nextFocusRequester = remember { FocusRequester() }
    
    // Estado para controlar qual elemento deve receber foco quando overlay aparece
    var pendingFocusTarget by remember { mutableStateOf<String?>(null) }
    
    // Solicitar foco inicial apenas uma vez
    LaunchedEffect(Unit) {
        // Waits 150 ms so the root Box is laid out before focus is requested; a failure is ignored
        // because the immediate request at the end of the function covers the same target.
        delay(150)
        try {
            backgroundFocusRequester.requestFocus()
        } catch (e: Exception) {
        }
    }
    
    // Solicitar foco quando overlay é exibido ou elemento específico deve receber foco
    LaunchedEffect(isOverlayVisible, pendingFocusTarget) {
        // Runs whenever either key changes, so a target set while the overlay is hidden is applied
        // as soon as the overlay becomes visible.
        if (isOverlayVisible && pendingFocusTarget != null) {
            // The buttons and bar live inside AnimatedVisibility and are only composed after
            // isOverlayVisible turns true, so their requesters need this short wait before they
            // can take focus.
            delay(50) // Um pequeno delay para que a UI construa
            try {
                when (pendingFocusTarget) {
                    "PLAY" -> playButtonFocusRequester.requestFocus()
                    "PROGRESS" -> progressBarFocusRequester.requestFocus()
                }
            } catch (e: Exception) {
            }
            // Clearing the target lets the same value be requested again later; setting "PLAY"
            // twice in a row would otherwise not change state and would not relaunch this effect.
            pendingFocusTarget = null
        }
    }

    // Auto-hide: 4 segundos apenas se estiver tocando; cada ação do usuário reinicia a contagem
    LaunchedEffect(isOverlayVisible, isPlaying, userActionCount) {
        // While paused the overlay stays up indefinitely. Any change to userActionCount cancels
        // the pending delay and starts a new one, so an input at 3 s into the wait hides the
        // overlay at 7 s rather than at 4 s.
        if (isOverlayVisible && isPlaying) {
            delay(4000)
            isOverlayVisible = false
            // Recuperar foco para background quando overlay esconde
            try {
                // Focus is moved back to the root so the next D-pad press reaches the root
                // handler, which can then reveal the overlay again.
                backgroundFocusRequester.requestFocus()
            } catch (_: Exception) {}
        }
    }

    // Recuperar foco quando overlay fica invisível
    LaunchedEffect(isOverlayVisible) {
        // This covers every way the overlay hides, including Back and a background tap, not just
        // the auto-hide. The 500 ms wait lets the fading content leave composition before focus
        // moves to the root.
        if (!isOverlayVisible) {
            delay(500)
            try {
                backgroundFocusRequester.requestFocus()
            } catch (_: Exception) {}
        }
    }

    // Sincroniza posição, duração e estado de reprodução a cada segundo
    LaunchedEffect(isPlaying, isOverlayVisible) {
        // The loop is cancelled and relaunched whenever isPlaying or isOverlayVisible changes, so
        // each change triggers an immediate fresh read before the next one-second wait. It also
        // writes isPlaying itself, which picks up pauses made outside this overlay.
        while (isActive) {
            // Evita sobrescrever currentPosition enquanto usuário está seeking
            if (seekTargetPosition == null) {
                // While a debounced seek is pending, the bar keeps showing the target the user
                // picked rather than jumping back to the player's old position.
                currentPosition = exoPlayer.currentPosition
            }
            duration = exoPlayer.duration.coerceAtLeast(0L)
            isPlaying = exoPlayer.isPlaying
            delay(1000)
        }
    }

    // Debounce seek: aplica seek somente depois que o usuário parar de ajustar repetidamente
    LaunchedEffect(seekTargetPosition) {
        // A new seekTargetPosition cancels the previous run of this effect during its delay, so
        // only the last value of a burst of presses is applied. Setting it back to null relaunches
        // the effect, which then returns at once here.
        val pending = seekTargetPosition ?: return@LaunchedEffect
        delay(350)
        // Any exception from seekTo is swallowed. The target is still cleared afterwards, so the
        // polling loop resumes updating currentPosition.
        runCatching { exoPlayer.seekTo(pending) }
        seekTargetPosition = null
    }

    // Box raiz: Background clicável + preview listener
    Box(
        modifier = modifier
            .fillMaxSize()
            .focusable()
            .focusRequester(backgroundFocusRequester)
            .onFocusChanged { backgroundFocused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // A tap on empty space toggles the overlay. The counter bump restarts the
                // auto-hide when the tap shows it.
                userActionCount++
                isOverlayVisible = !isOverlayVisible
            }
            .pointerInput(Unit) {
                // Qualquer evento de toque com o overlay visível reinicia o auto-hide
                awaitPointerEventScope {
                    // This loop only observes pointer events and never consumes them, so it runs
                    // alongside the click and gesture handlers. Each down, move or up while the
                    // overlay is visible counts as activity.
                    while (true) {
                        awaitPointerEvent()
                        if (isOverlayVisible) {
                            userActionCount++
                        }
                    }
                }
            }
            .pointerInput(Unit) {
                // Only double taps are handled here. On a 1920 px wide view, x < 640 rewinds 10 s,
                // x > 1280 forwards 10 s, and the middle band seeks nothing.
                detectTapGestures(onDoubleTap = { offset ->
                    userActionCount++
                    // Double tap: esquerda < 1/3 retrocede, direita > 2/3 avança
                    val leftZone = offset.x < this.size.width / 3f
                    val rightZone = offset.x > this.size.width * 2f / 3f
                    when {
                        leftZone -> {
                            // The seek is applied at once, not through the debounce.
                            // currentPosition is set by hand so the bar moves before the next
                            // poll.
                            val target = (exoPlayer.currentPosition - 10_000).coerceAtLeast(0)
                            exoPlayer.seekTo(target)
                            currentPosition = target
                            isOverlayVisible = true
                        }
                        rightZone -> {
                            // When the duration is unknown, Long.MAX_VALUE leaves the forward jump
                            // unbounded; otherwise a jump from 95000 with a 100000 duration lands
                            // on 100000.
                            val target = (exoPlayer.currentPosition + 10_000)
                                .coerceAtMost(exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE)
                            exoPlayer.seekTo(target)
                            currentPosition = target
                            isOverlayVisible = true
                        }
                    }
                })
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Every key-down counts as activity, including keys this handler then passes on to
                // the focused child.
                userActionCount++
                when (event.key) {
                    // Back first hides a visible overlay; only a second Back, with the overlay
                    // hidden, calls onClose. Returning true keeps the key from propagating
                    // further.
                    Key.Back, Key.Escape -> {
                        if (isOverlayVisible) {
                            isOverlayVisible = false
                        } else {
                            onClose()
                        }
                        true
                    }
                    // isPlaying is read back from the player right away so the play/pause icon
                    // updates before the next poll.
                    Key.MediaPlayPause -> {
                        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                        isPlaying = exoPlayer.isPlaying
                        true
                    }
                    // Three cases, checked in order: on the progress bar the key builds a pending
                    // seek; with the overlay hidden or focus outside the buttons it reveals the
                    // overlay and focuses play; with a button focused it returns false so the
                    // button row's own handler moves focus.
                    Key.DirectionLeft, Key.DirectionRight -> when {
                        // Na barra de progresso, esquerda/direita acumulam o alvo do seek
                        isOverlayVisible && progressFocused -> {
                            // Each press moves the pending target by 10 seconds, forward for Right
                            // and backward for Left.
                            val step = if (event.key == Key.DirectionRight) 10_000L else -10_000L
                            // Repeated presses build on the pending target rather than the player
                            // position, so they add up before the debounce fires. Three right
                            // presses from 60000 give 90000. The result is clamped to 0..duration,
                            // and an unknown duration sets no upper bound.
                            val target = ((seekTargetPosition ?: currentPosition) + step)
                                .coerceIn(0L, exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE)
                            // Setting the target starts or restarts the 350 ms debounce effect.
                            // Mirroring it into currentPosition moves the bar and time label at
                            // once, while the poll leaves them alone.
                            seekTargetPosition = target
                            currentPosition = target
                            true
                        }
                        // controlsFocused is refreshed by an effect after the button flags change,
                        // so this case reads the aggregate from the last completed composition.
                        !isOverlayVisible || !controlsFocused -> {
                            isOverlayVisible = true
                            pendingFocusTarget = "PLAY"
                            true
                        }
                        else -> false
                    }
                    // Center and Enter are consumed only while focus is outside both the bar and
                    // the buttons. Otherwise they return false, so a focused button still receives
                    // its click.
                    Key.DirectionUp, Key.DirectionDown, Key.DirectionCenter, Key.Enter -> {
                        if (!isOverlayVisible || (!controlsFocused && !progressFocused)) {
                            isOverlayVisible = true
                            pendingFocusTarget = "PLAY"
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
    ) {
        // Everything inside leaves composition after the fade-out finishes, which also resets the
        // state remembered inside, such as the per-button focus flags.
        AnimatedVisibility(
            visible = isOverlayVisible,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The full-screen 60% black scrim dims the video behind all controls.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
            ) {
                // Título
                Text(
                    text = title,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(32.dp),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )

                // Indicador de buffering
                if (isBuffering) {
                    // The spinner's rotation state exists only while buffering; once isBuffering
                    // turns false, it and its loop leave composition.
                    var rotation by remember { mutableFloatStateOf(0f) }
                    LaunchedEffect(Unit) {
                        while (isActive) {
                            // Adding 6 degrees every 16 ms makes a full turn in 60 steps, about
                            // 960 ms. The modulo keeps the angle within 0..360.
                            rotation = (rotation + 6f) % 360f
                            delay(16)
                        }
                    }
                    // A 270-degree arc with round caps, rotated as a whole, gives the spinning
                    // gap.
                    Canvas(
                        modifier = Modifier
                            .size(64.dp)
                            .align(Alignment.Center)
                            .rotate(rotation)
                    ) {
                        // The stroke width is converted from 4 dp to pixels for the current
                        // density, so the ring looks the same on any screen.
                        drawArc(
                            color = Color.White,
                            startAngle = 0f,
                            sweepAngle = 270f,
                            useCenter = false,
                            style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
                        )
                    }
                }

                // Panel inferior
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(start = 32.dp, end = 32.dp, bottom = 16.dp, top = 0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Progress
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(progressBarFocusRequester)
                            .onFocusChanged {
                                // Focusing the bar also reveals the overlay, so focus reaching it
                                // by any route never leaves the controls hidden.
                                progressFocused = it.isFocused
                                if (it.isFocused) {
                                    isOverlayVisible = true
                                }
                            }
                            .focusable()
                            .onKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                                // This handler only receives keys the root left unconsumed. On the
                                // bar, the root consumes Left and Right as seeks and returns false
                                // for Up and Down, so those two arrive here.
                                when (event.key) {
                                    // Down defers focus to the play button through the
                                    // pending-target effect rather than requesting it directly.
                                    Key.DirectionDown -> {
                                        userActionCount++
                                        pendingFocusTarget = "PLAY"
                                        true
                                    }
                                    // Up sends focus to the root, which lets the root handler
                                    // reveal or route the next key as it would for a hidden
                                    // overlay.
                                    Key.DirectionUp -> {
                                        userActionCount++
                                        try {
                                            backgroundFocusRequester.requestFocus()
                                        } catch (_: Exception) {}
                                        true
                                    }
                                    else -> false
                                }
                            }
                            .background(
                                if (progressFocused) Color.White.copy(alpha = 0.3f) else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .padding(vertical = 6.dp, horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // The time label shows currentPosition, so during a pending seek it shows
                        // the seek target, not the player position.
                        Text(
                            text = formatTime(currentPosition),
                            color = Color.White,
                            fontSize = 14.sp
                        )
                        // Área de toque da barra: tocar ou arrastar posiciona a reprodução
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(16.dp)
                                .pointerInput(Unit) {
                                    // A tap maps the x offset linearly onto the duration: on an
                                    // 800 px wide bar, x = 200 with a 600000 ms duration seeks to
                                    // 150000 ms. The seek is applied at once, not debounced.
                                    detectTapGestures { offset ->
                                        userActionCount++
                                        if (duration > 0 && size.width > 0) {
                                            val target = ((offset.x / size.width).coerceIn(0f, 1f) * duration).toLong()
                                            exoPlayer.seekTo(target)
                                            currentPosition = target
                                        }
                                    }
                                }
                                .pointerInput(Unit) {
                                    // Each drag movement seeks immediately to the finger's
                                    // position using the same mapping, so one drag issues many
                                    // seeks. Positions outside the bar are clamped to its ends.
                                    detectHorizontalDragGestures { change, _ ->
                                        userActionCount++
                                        if (duration > 0 && size.width > 0) {
                                            // change.position is relative to this Box, so x = 0
                                            // maps to 0 ms and x = width maps to the full
                                            // duration.
                                            val target = ((change.position.x / size.width).coerceIn(0f, 1f) * duration).toLong()
                                            exoPlayer.seekTo(target)
                                            currentPosition = target
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // Barra simples visual
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp)
                                    .background(Color.DarkGray, RoundedCornerShape(2.dp))
                            ) {
                                // The fill fraction is position over duration, clamped to 0..1:
                                // 150000 of 600000 fills a quarter. With an unknown duration the
                                // bar stays empty.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(fraction = (if (duration > 0) currentPosition.toFloat() / duration else 0f).coerceIn(0f, 1f))
                                        .fillMaxHeight()
                                        .background(Color(0xFF00B8B4), RoundedCornerShape(2.dp))
                                )
                            }
                        }
                        // An unknown duration, stored as 0, shows as 00:00.
                        Text(
                            text = formatTime(duration),
                            color = Color.White,
                            fontSize = 14.sp
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // Each button tracks its own focus; these flags drive the icon tints and the
                    // left/right chain below.
                    var prevFocused by remember { mutableStateOf(false) }
                    var rewindFocused by remember { mutableStateOf(false) }
                    var playFocused by remember { mutableStateOf(false) }
                    var forwardFocused by remember { mutableStateOf(false) }
                    var nextFocused by remember { mutableStateOf(false) }

                    // Mantém o estado agregado de foco dos botões
                    LaunchedEffect(prevFocused, rewindFocused, playFocused, forwardFocused, nextFocused) {
                        // This effect re-runs after any of the five flags changes, which gives the
                        // root handler a single value for the whole row.
                        controlsFocused = prevFocused || rewindFocused || playFocused || forwardFocused || nextFocused
                    }

                    val buttonShape = RoundedCornerShape(32.dp)
                    // The same green is used for focused icon tints, the focused button
                    // backgrounds at 20% alpha, and the pending-seek label.
                    val accentColor = Color(0xFF8EE000)

                    // Botões principais
                    Row(
                        modifier = Modifier
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // This is computed from the live flags rather than
                                // controlsFocused, so it reflects focus in the current
                                // composition.
                                val anyFocused = prevFocused || rewindFocused || playFocused || forwardFocused || nextFocused
                                when (event.key) {
                                    // Left steps one button toward prev. On prev the target is
                                    // null but the key is still consumed, so focus stays put
                                    // instead of leaving the row.
                                    Key.DirectionLeft -> {
                                        val target = when {
                                            nextFocused -> forwardFocusRequester
                                            forwardFocused -> playButtonFocusRequester
                                            playFocused -> rewindFocusRequester
                                            rewindFocused -> prevFocusRequester
                                            else -> null
                                        }
                                        // Only counts as activity when the row actually owns the
                                        // focus; otherwise the key is returned unconsumed.
                                        if (anyFocused) userActionCount++
                                        target?.let { runCatching { it.requestFocus() } }
                                        anyFocused
                                    }
                                    // Right mirrors Left: on next the key is consumed with no
                                    // target, so focus stops at the end of the row.
                                    Key.DirectionRight -> {
                                        val target = when {
                                            prevFocused -> rewindFocusRequester
                                            rewindFocused -> playButtonFocusRequester
                                            playFocused -> forwardFocusRequester
                                            forwardFocused -> nextFocusRequester
                                            else -> null
                                        }
                                        if (anyFocused) userActionCount++
                                        target?.let { runCatching { it.requestFocus() } }
                                        anyFocused
                                    }
                                    // Up from any button hands focus to the progress bar through
                                    // the pending-target effect. Down is not handled here and
                                    // falls through unconsumed.
                                    Key.DirectionUp -> {
                                        if (anyFocused) {
                                            userActionCount++
                                            pendingFocusTarget = "PROGRESS"
                                        }
                                        anyFocused
                                    }
                                    else -> false
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Prev
                        TouchFriendlyTvSurface(
                            onClick = {
                                userActionCount++
                                onPrevious()
                            },
                            modifier = Modifier
                                .focusable()
                                .focusRequester(prevFocusRequester)
                                .onFocusChanged {
                                    // Every button shows the overlay when it gains focus, the same
                                    // rule the progress bar follows. The two flag changes here
                                    // also feed controlsFocused through the effect above.
                                    prevFocused = it.isFocused
                                    if (it.isFocused) {
                                        isOverlayVisible = true
                                    }
                                },
                            shape = ClickableSurfaceDefaults.shape(shape = buttonShape),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color.Transparent,
                                focusedContainerColor = accentColor.copy(alpha = 0.2f)
                            )
                        ) {
                            // The icon is tinted with the accent color only while its button has
                            // focus.
                            Icon(
                                Icons.Default.SkipPrevious,
                                contentDescription = "Anterior",
                                modifier = Modifier.padding(8.dp).size(24.dp),
                                tint = if (prevFocused) accentColor else Color.White
                            )
                        }
                        // Rewind 10s
                        TouchFriendlyTvSurface(
                            onClick = {
                                userActionCount++
                                val target = (exoPlayer.currentPosition - 10_000).coerceAtLeast(0)
                                exoPlayer.seekTo(target)
                                currentPosition = target
                            },
                            modifier = Modifier
                                .focusable()
                                .focusRequester(rewindFocusRequester)
                                .onFocusChanged {
                                    // The rewind button's click seeks 10 s back immediately and
                                    // clamps at 0, like the double-tap on the left third.
                                    rewindFocused = it.isFocused
                                    if (it.isFocused) {
                                        isOverlayVisible = true
                                    }
                                },
                            shape = ClickableSurfaceDefaults.shape(shape = buttonShape),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color.Transparent,
                                focusedContainerColor = accentColor.copy(alpha = 0.2f)
                            )
                        ) {
                            // The icon size of 24 dp plus 8 dp of padding gives a 40 dp touch
                            // target inside the surface.
                            Icon(
                                Icons.Default.FastRewind,
                                contentDescription = "Retroceder 10s",
                                modifier = Modifier.padding(8.dp).size(24.dp),
                                tint = if (rewindFocused) accentColor else Color.White
                            )
                        }
                        // Play / Pause
                        TouchFriendlyTvSurface(
                            onClick = {
                                userActionCount++
                                if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                                isPlaying = exoPlayer.isPlaying
                            },
                            modifier = Modifier
                                .focusable()
                                .focusRequester(playButtonFocusRequester)
                                .onFocusChanged {
                                    // Clicking play/pause toggles the player and reads isPlaying
                                    // straight back, which also restarts or stops the auto-hide
                                    // through its effect key.
                                    playFocused = it.isFocused
                                    if (it.isFocused) {
                                        isOverlayVisible = true
                                    }
                                },
                            shape = ClickableSurfaceDefaults.shape(shape = buttonShape),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color.Transparent,
                                focusedContainerColor = accentColor.copy(alpha = 0.2f)
                            )
                        ) {
                            // The icon shows Pause while playing and PlayArrow while paused,
                            // following isPlaying, which updates on click, on media keys and on
                            // each poll.
                            Icon(
                                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = "Play/Pause",
                                modifier = Modifier.padding(8.dp).size(36.dp),
                                tint = if (playFocused) accentColor else Color.White
                            )
                        }
                        // Avançar 10s
                        TouchFriendlyTvSurface(
                            onClick = {
                                userActionCount++
                                val target = (exoPlayer.currentPosition + 10_000)
                                    .coerceAtMost(exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE)
                                exoPlayer.seekTo(target)
                                currentPosition = target
                            },
                            modifier = Modifier
                                .focusable()
                                .focusRequester(forwardFocusRequester)
                                .onFocusChanged {
                                    // The forward button's click jumps 10 s ahead immediately,
                                    // capped at the duration when it is known.
                                    forwardFocused = it.isFocused
                                    if (it.isFocused) {
                                        isOverlayVisible = true
                                    }
                                },
                            shape = ClickableSurfaceDefaults.shape(shape = buttonShape),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color.Transparent,
                                focusedContainerColor = accentColor.copy(alpha = 0.2f)
                            )
                        ) {
                            // Its icon is larger than the prev and next icons only on the play
                            // button; this one uses the shared 24 dp size.
                            Icon(
                                Icons.Default.FastForward,
                                contentDescription = "Avançar 10s",
                                modifier = Modifier.padding(8.dp).size(24.dp),
                                tint = if (forwardFocused) accentColor else Color.White
                            )
                        }
                        // Next
                        TouchFriendlyTvSurface(
                            onClick = {
                                userActionCount++
                                onNext()
                            },
                            modifier = Modifier
                                .focusable()
                                .focusRequester(nextFocusRequester)
                                .onFocusChanged {
                                    // Next is the last link in the focus chain; Right on it is
                                    // consumed without moving focus.
                                    nextFocused = it.isFocused
                                    if (it.isFocused) {
                                        isOverlayVisible = true
                                    }
                                },
                            shape = ClickableSurfaceDefaults.shape(shape = buttonShape),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color.Transparent,
                                focusedContainerColor = accentColor.copy(alpha = 0.2f)
                            )
                        ) {
                            // Only the click calls onNext; focusing the button alone just reveals
                            // the overlay.
                            Icon(
                                Icons.Default.SkipNext,
                                contentDescription = "Próximo",
                                modifier = Modifier.padding(8.dp).size(24.dp),
                                tint = if (nextFocused) accentColor else Color.White
                            )
                        }
                    }
                }

                // Indicador de seek pendente
                seekTargetPosition?.let { target ->
                    Text(
                        text = if (target > exoPlayer.currentPosition) "Avançando... ⏩" else "⏪ Retrocedendo...",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color(0xFF8EE000),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }

    // Requests root focus immediately on first composition, alongside the delayed request near the
    // top. Whichever succeeds first leaves the root able to receive the first key press.
    LaunchedEffect(Unit) {
        try {
            backgroundFocusRequester.requestFocus()
        } catch (_: Exception) {}
    }
}

/**
 * Formats a millisecond count as mm:ss, or h:mm:ss once an hour is reached. Any negative input
 * shows as 00:00.
 */
private fun formatTime(ms: Long): String {
    if (ms < 0) return "00:00"
    // Integer division drops the leftover milliseconds, so 65999 ms becomes 65 s and shows as
    // 01:05.
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Hours are not zero-padded: 3725000 ms is 3725 s, giving h = 1, m = 2, s = 5, which prints as
    // 1:02:05.
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
}
